/*
 * Records microphone audio to an AAC file, uploads it as Base64 text, and downloads voice clips,
 * reporting outcomes to a caller's Handler with ChatActivity message codes. startReco raises the
 * static isRecording flag and starts a worker thread that encodes audio until stopReco clears it.
 * The thread then measures the file and, if it has positive length, passes it through setContent
 * to uploadByXutil. The instance field content carries the path and duration from the thread to
 * the upload callback, which appends the server URL. A second startReco on the same instance
 * before that callback fires overwrites it.
 */
package com.lanronex.chatRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lanronex.activitys.ChatActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordUtil {
	private final static int RECORDFINISH = 1;
	/**
	 * Static and volatile so a stopReco call from any thread or instance is seen by the worker's
	 * loop.
	 */
	private static volatile boolean isRecording;
	private final static int SAMPLERATE = 8000;
	private static final  String PATH = "/sdcard/MyVoiceForder/Record/";
	/**
	 * Holds "path", then "path,seconds", then "path,seconds,url" as recording and upload proceed;
	 * the last form is sent with SENDRECORDSUCCESS.
	 */
	private String content;
	public RecordUtil(){
		Log.i("MainActivity", this.toString());
		Log.i("MainActivity", "isrecording"+isRecording);
		
	}
	

	/**
	 * Only clears the flag. The worker notices it at its next check and does the cleanup and
	 * upload itself, so this returns before the file is finished.
	 */
	public void stopReco(){
		isRecording=false;
		

		
		
	}
	/**
	 * Returns right after starting the worker; STARTRECORD, RECORDTOOSHORT, SENDRECORDSUCCESS or
	 * SENDRECORDFAIL arrive later on handler. If the output file cannot be opened this throws and
	 * no thread starts.
	 */
	public void startReco(final String rid,final String sid,final String sname,final Handler handler) throws Exception{
		isRecording=true;

		final String mFileName = PATH+UUID.randomUUID().toString()+".aac";
		

		content = mFileName;
		String state = android.os.Environment.getExternalStorageState();  
		  
        // An unmounted card is only logged; the code still tries to create the directory and open
        // the file.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {  
            Log.i("MainActivity", "SD Card is not mounted,It is  " + state + ".");  
        }  

 		 File directory = new File(mFileName).getParentFile();  
         
          if (!directory.exists()&& !directory.mkdirs()){  
         	 Log.i("MainActivity", "Path to file could not be created");  
            }  
          
		final FileOutputStream fos =  new FileOutputStream(mFileName);
		new Thread(new Runnable(){
			 
			@Override
			public void run() {
				Log.i("MainActivity", this.getClass().getName());
				// If stopReco already ran, nothing is recorded: the stream opened on the calling
				// thread is closed and RECORDTOOSHORT is sent.
				if(isRecording){					
					Log.i("RecordActivity", "0");
					VoAACEncoder aacenc =new VoAACEncoder();
					aacenc.Init(SAMPLERATE, 16000, (short)1, (short)1);
					int bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// 指定buffer大小
					if(bufferSize < 2048) bufferSize = 2048;						
					// 根据录音参数构造AudioRecord实体对象
					AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
							SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					// 开始录音
					ar.startRecording();
					// 定义循环，根据isRecording的值来判断是否继续录制
					byte[] tempBuffer = new byte[2048];
					// stopReco may arrive before this point. In that case the empty file is
					// deleted and RECORDTOOSHORT is sent instead of STARTRECORD.
					if(isRecording){
						
						handler.sendEmptyMessage(ChatActivity.STARTRECORD);
						Log.i("MainActivity", "开始录音");
						while (isRecording) {
							// 从AudioRecord中读取字节
							Log.w("RecordActivity", "1");
							// Each read asks for 2048 bytes of 16-bit mono PCM, which is 1024
							// samples or 128 ms at 8000 Hz. The encoded output is written, not the
							// raw PCM, and only when the read returned data.
							int rs = ar.read(tempBuffer, 0,2048);
							byte[] end=null;
							end=aacenc.Enc(tempBuffer);
							if (rs > 0) {
								try {
									fos.write(end);							
								} catch (IOException e) {
									Log.w("RecordActivity", e.getMessage());
								} 

							}
						}
						// Recorder, encoder and stream are released before measuring, so
						// MediaPlayer reads a closed file.
						Log.i("MainActivity", "录音结束");
						// 录制结束
						ar.stop();
						ar.release();
						aacenc.Uninit();							
						try {
							fos.close();
						} catch (IOException e) {
							Log.w("RecordActivity", e.getMessage());
						}
						
						//获取时间
						int time=getDuration(mFileName);
						// A duration of zero or less sends RECORDTOOSHORT, deletes the file and skips
						// the upload.
						if(time<=0){
							handler.sendEmptyMessage(ChatActivity.RECORDTOOSHORT);
							File ff = new File(mFileName);
							ff.delete();	
							return;
						}
						// content becomes "path,seconds", which uploadByXutil later splits to
						// derive the upload name.
						content=content+","+time;
						//对文件进行网络连接，上传
						setContent(mFileName,rid,sid,sname,handler);
							
						
							
					}else{
						Log.i("RecordActivity", "2");
						ar.stop();
						ar.release();
						aacenc.Uninit();	
						try {
							fos.close();
						} catch (IOException e) {
							Log.w("RecordActivity", e.getMessage());
						}
						File f = new File(mFileName);
						f.delete();	
						handler.sendEmptyMessage(ChatActivity.RECORDTOOSHORT);
						
					}
				}else{
					Log.i("RecordActivity", "3");
					try {
						fos.close();
					} catch (IOException e) {
						Log.w("RecordActivity", e.getMessage());
					}
					handler.sendEmptyMessage(ChatActivity.RECORDTOOSHORT);
				}
			}
		}).start();
	
		
	}
	/**
	 * Reads the whole file into memory and Base64-encodes it with the DEFAULT flag, which inserts
	 * line breaks. Any exception is only printed, so no message reaches the handler in that case.
	 */
	private void setContent(String filename,String rid,String sid,String sname,Handler handler) {

		try {
			byte[] buffer = new byte[1024];
			int count;
			File videoFile = new File(filename);
			FileInputStream is = new FileInputStream(videoFile);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			while ((count = is.read(buffer)) != -1) {
				bs.write(buffer, 0, count);
			}
			String txt = new String(Base64.encode(bs.toByteArray(),
					Base64.DEFAULT));
			bs.close();
			is.close();
			Log.i(this.getClass().toString(), "文件解析完成");
			// 开始进行网络连接

			uploadByXutil(txt,rid,sid,sname,handler);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * http上传
	 * @param uploadBuffer  上传的文件流
	 * @param handler  
	 */
	private void uploadByXutil(String uploadBuffer,final String rid,final String sid,final String sname,final Handler handler) {

		//服务器地址
		final String HTTPURL ="http://service.example/LBBService.asmx/UploadImage";
		HttpUtils http = new HttpUtils();  
		RequestParams params = new RequestParams(); 
		// s[0] is the local path. The name between the last "/" and the last "." is kept and sent
		// with an .mp3 extension, so ".../Record/abc.aac" gives "abc.mp3".
		String[] s=content.split(",");
		String netfilename = s[0].substring(s[0].lastIndexOf("/")+1,s[0].lastIndexOf("."));
		params.addBodyParameter("ImagefileName", netfilename+".mp3");
		params.addBodyParameter("byteFileStream", uploadBuffer);
		http.send(HttpRequest.HttpMethod.POST,  
		    	HTTPURL, 
		    	params,
		    	new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(this.getClass().toString(), "上传成功,返回值"+responseInfo.result);
						String result = responseInfo.result;
						// The JSON object is expected between the first '[' and the last ']'. For
						// example "[{"imageurl":"u"}]" appends ",u" and sends SENDRECORDSUCCESS with
						// "path,seconds,u". A reply without '[' sends nothing.
						if(result.indexOf("[")!=-1){
							String json=result.substring(result.indexOf("[")+1,result.lastIndexOf("]"));
							
							try {
								JSONObject jsonObject = new JSONObject(json);
								
								String neturl = jsonObject.getString("imageurl");
								content=content+","+neturl;
								Message msg=new Message();
								msg.obj=content;
								msg.what=ChatActivity.SENDRECORDSUCCESS;
								handler.sendMessage(msg);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i(this.getClass().toString(),
								"访问失败" + msg);
						// Only transport failures send SENDRECORDFAIL; an unparseable reply in
						// onSuccess just prints the error.
						handler.sendEmptyMessage(ChatActivity.SENDRECORDFAIL);
					}

		});
 
		
			

	}
	/**
	 * Expects rString as "url,position". For "u,3" it fetches u and, on success, sends
	 * RECIEVERECORDSUCCESS with obj "localpath,seconds,u" and arg1 3. A string without a comma
	 * throws ArrayIndexOutOfBoundsException here, and a failed request sends nothing.
	 */
	public void downloadByXutil(String rString,final Handler handler) {
		HttpUtils http = new HttpUtils();  
		final RequestParams params = new RequestParams(); 
		String[] ss=rString.split(",");
		final String position =ss[1];
		final String netUrl = ss[0];
		
		http.send(HttpRequest.HttpMethod.GET,  
				ss[0], 
	    	new RequestCallBack<File>(){

				@Override
				public void onFailure(HttpException error, String msg) {
					
					
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					try {
						FileInputStream is = new FileInputStream(responseInfo.result);
						File file = new File(PATH, UUID.randomUUID().toString()+".aac");
						
						byte[] buffer = new byte[1024];
						int count;
						final String fileName =file.getAbsolutePath();
						FileOutputStream fos = new FileOutputStream(file);
						while((count=is.read(buffer))!=-1){
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
						int time=getDuration(fileName);
						Message msg=new Message();
						msg.obj=fileName+","+time+","+netUrl;
						// position must be a decimal integer string; otherwise
						// NumberFormatException escapes the callback, since only file and IO
						// errors are caught.
						msg.arg1=new Integer(position);
						msg.what=ChatActivity.RECIEVERECORDSUCCESS;
						handler.sendMessage(msg);
						
						Log.i(this.getClass().toString(),
								"fileName"+fileName);
						
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        });
	}
	/**
	 * Returns the file's length in whole seconds. The millisecond value is divided as an int
	 * before rounding, so 2999 ms gives 2, not 3. Setup errors are printed, getDuration is still
	 * called, and the player is released afterwards.
	 */
	public int getDuration(String filename){
	        MediaPlayer p = new MediaPlayer();
	        try {
	        	p.setDataSource(filename);
	        	p.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        int duration = p.getDuration();
	        p.release();
	        return Math.round(duration/1000);
	}
	
}
