/*
 * Uploads a local image, re-encoded as PNG and sent as a Base64 string together with its file
 * name, and reports progress and outcome to one OnUploadFileListener. The reply's JSON object
 * between square brackets supplies imageurl, which is passed on together with the local path. One
 * shared instance holds the listener, so setListener must run before uploadFile, and each call to
 * it replaces the listener for every caller.
 */
package com.lanronex.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.lanronex.myinterface.OnUploadFileListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileUtil {

	private static UploadFileUtil uploadFileUtil;
	private OnUploadFileListener listener;
	public static UploadFileUtil getInstance(){

		if(uploadFileUtil==null){
			uploadFileUtil = new UploadFileUtil();
		}
		return uploadFileUtil;
	}


	public void uploadFile(String rid,String sid,String sname,final String path){
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		String content = getContent(path);
		// android端到服务器端的时候不管是什么类型的文件都是字符串
		params.addBodyParameter("ImagefileName", path.substring(path.lastIndexOf("/") + 1));
		params.addBodyParameter("byteFileStream", content);

		utils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/UploadImage", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				listener.onStartUpload("上传开始");
				super.onStart();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				listener.onStartUpload("上传中:" + total + ";" + current);
				super.onLoading(total, current, isUploading);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				String result = responseInfo.result;
				if (result.indexOf("[") == -1) {
					listener.onUploadFail("解析失败");
					return;
				}
				// Drops the brackets themselves: [{"imageurl":"x"}] leaves {"imageurl":"x"}.
				String jsonText = result.substring(result.indexOf("[") + 1, result.lastIndexOf("]"));
				JSONObject json;
				try {
					json = new JSONObject(jsonText);
					String netpath = json.getString("imageurl"); // 获取到服务器中的路径
					// The done value is the local path and the server path joined by a comma.
					listener.onUploadDone(path + "," + netpath);
				} catch (JSONException e) {
					listener.onUploadFail("解析失败");
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				listener.onUploadFail("访问服务器失败");
			}
		});

	}
	private String getContent(String path){
		//压缩
		Bitmap bitmap = new ImageDownUtil().decodeSampleByRate(path, 1);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality value 100 does not change the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos); 
		String content =  new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		// The logged size is in whole megabytes, so anything under 1 MB logs 0.
		Log.i(getClass().getName(), "上传字符串大小："+content.length()/1024/1024);
		return content;
	}
	public void setListener(OnUploadFileListener listener) {
		this.listener = listener;
	}

}
