/*
 * Loads an image for a view from the app's memory cache, then from a local file, and otherwise
 * downloads it on an AsyncTask that writes the file before showing it. The decode helpers first
 * read only the image bounds, then choose an inSampleSize, either by rounding a ratio or by
 * doubling until the width fits. findFile stores the app object that addBitmapToMemoryCache and
 * DownImageSync later read, so findFile must run first on the same instance.
 */
package com.lanronex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ImageDownUtil {
	private static final String TAG = "downImage";
	/**
	 * Static, so every instance shares one list; the constructor creates it only while it is still
	 * null.
	 */
	public static ArrayList<DownImageSync> taskCollection;
	private LeBaoBeiApp app;
	public ImageDownUtil(){
		if(taskCollection==null){
			taskCollection=new ArrayList<DownImageSync>();
		}
	}

	/**
	 * url is both the memory-cache key and the local file path, while netUrl is what gets
	 * downloaded. On a miss this returns null, and the started task sets img when it finishes.
	 */
	public Bitmap findFile(Context context,String url,ImageView img,String netUrl){
		 app=(LeBaoBeiApp) context.getApplicationContext();
		Bitmap bitmap = null;
		if(app.getmMemoryCache().get(url)!=null){
			Log.i(TAG,"图片存在内存中");
			bitmap=app.getmMemoryCache().get(url);
		}else if(new File(url).exists()){
			// Both bounds use the app's width value, so the file is compared against a square box.
			bitmap = decodeSampledBitmapfromLocal(url, app.gethWidth(), app.gethWidth());
			Log.i(TAG,"图片已存在本地");
		}else{
			DownImageSync task =new DownImageSync(img, url);
			taskCollection.add(task);
			task.execute(netUrl);
		}
		return bitmap;
	}
	/**
	 * 添加bitmap到内存中
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key,Bitmap bitmap){
		// An existing entry for the key is kept, and the new bitmap is then not stored.
		if(app.getmMemoryCache().get(key)==null){
			app.getmMemoryCache().put(key, bitmap);
		}
	}
	/**
	 * 计算inSampleSize
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
		 int height=options.outHeight;
		 int width=options.outWidth;
		 int inSampleSize=1;
		 
		 // Worked case: a 2000x1000 image with a 500x500 target is wider than it is tall, so the
		 // height gives the ratio: round(1000/500) = 2. Images within both bounds stay at 1.
		 if(height>reqHeight||width>reqWidth){
			 if(width>height){
			 inSampleSize=Math.round((float)height/(float)reqHeight);
			} else{
				inSampleSize=Math.round((float)width/(float)reqWidth);	
			}
		 }
		 return inSampleSize;
	}
    /**
     * 根据图片路径生成图片 
     * @param filename
     * @param reqWidth
     * @param reqHeight
     * @return
     */
	public Bitmap decodeSampledBitmapfromLocal(String filename,int reqWidth,int reqHeight){
		final BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds=false;
		return BitmapFactory.decodeFile(filename, options);
	}
	public Bitmap decodeSampleByRate(String filename,int rate){
		final BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize=rate;
		options.inJustDecodeBounds=false;
		
		// Images wider than 204 px get a power-of-two sample size; narrower ones are decoded at
		// full size without options.
		if(options.outWidth>204){
			options.inSampleSize=getSuitableSimpleSize(204, options.outWidth, 1);
			return BitmapFactory.decodeFile(filename, options);
		}else {
			return BitmapFactory.decodeFile(filename);
		}
		
		
	}
	/**
	 * 获取合适的bitmap
	 * @param fileName
	 * @param maxWith
	 * @return
	 */
	public Bitmap getSuitableBitmap(String fileName,int maxWith){
		final BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(fileName, options);
		options.inJustDecodeBounds=false;
		if(options.outWidth>maxWith){
			options.inSampleSize=getSuitableSimpleSize(maxWith, options.outWidth, 1);
			return BitmapFactory.decodeFile(fileName, options);
		}else{
			return BitmapFactory.decodeFile(fileName);
		}
	}
	public int getSuitableSimpleSize(int maxWidth,int width,int simpleSize){
		// Doubles the factor until width divided by it, in integer division, is no more than
		// maxWidth. For width 1000 and maxWidth 204, the widths 1000, 500 and 250 are too wide and
		// 125 fits, so 8 is returned.
		if(width/simpleSize>maxWidth){
			Log.i(TAG,"simplesize:"+simpleSize);
			simpleSize=getSuitableSimpleSize(maxWidth, width, simpleSize*2);
		}else {
			Log.i(TAG,"simplesize:"+simpleSize);
		}
		return simpleSize;
	}
	/**
	 * 图片下载异步类
	 *
	 */
	public class DownImageSync extends AsyncTask<String, Integer, Bitmap>{
		private ImageView img;
		private String url;
		public DownImageSync(ImageView img,String url){
			this.img=img;
			this.url=url;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap=null;
			try {
				Log.i(TAG, "url:"+params[0]);
				
				 // Only the name after the last slash is URL-encoded, and the "+" that URLEncoder
				 // gives for a space becomes "%20": ".../a b.jpg" turns into ".../a%20b.jpg".
				 String subStrFileName = params[0].substring(params[0].lastIndexOf("/") + 1);//获取子串
				 String subStrUrl = params[0].substring(0, params[0].lastIndexOf("/") + 1);//获取子串
				
				 String encodeURL = subStrUrl + URLEncoder.encode(subStrFileName, "UTF-8").replaceAll("\\+", "%20");

				 URL httpurl=new URL(encodeURL);
				 Log.i(TAG, "url:"+url.toString());
				 HttpURLConnection httpconn=(HttpURLConnection) httpurl.openConnection();
				 httpconn.setRequestProperty("User-agent", "Mozilla/4.0");
				 InputStream inputStream=httpconn.getInputStream();
				 new File(url).getParentFile().mkdirs();
				 OutputStream outputStream=new FileOutputStream(url);
				 byte[] b=new byte[1024];
				 int count=0;
				 while((count=inputStream.read(b))!=-1){
					outputStream.write(b,0,count);
				}
				 // Decodes the fresh file down toward the app width before the file is rewritten
				 // below.
				 bitmap=decodeSampledBitmapfromLocal(url, app.gethWidth(), app.gethWidth());
				 // The JPEG copy takes the place of the downloaded bytes instead of following them.
				 outputStream.close();
				 outputStream=new FileOutputStream(url);
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
				 outputStream.close();
				 inputStream.close();
				 httpconn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A download broken off leaves no part file that findFile would take as cached.
				new File(url).delete();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; result is null when the download or the decode failed.
			img.setImageBitmap(result);
			super.onPostExecute(result);
		}
 
	}
	public class DownImSync extends AsyncTask<String, Integer, Bitmap>{
		private TextView text;
		private String imgurl;
		private int requestWidth;
		public DownImSync(TextView v,int requestWidth){
			text=v;
			this.requestWidth=requestWidth;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap=null;
			File pFile=null;
			try {
				imgurl=params[0];
				String subStrFileName = imgurl.substring(imgurl.lastIndexOf("/") + 1);//获取子串
				String subStrUrl = imgurl.substring(0, imgurl.lastIndexOf("/") + 1);//获取子串
				String encodeURL = subStrUrl + URLEncoder.encode(subStrFileName, "UTF-8").replaceAll("\\+", "%20");

				 File basefile=new File("mnt/sdcard/lebaobei/img/photo");
				 if(!basefile.exists()){
					 basefile.mkdirs();
				 }
				 // The cached file is named by the part of the raw URL after the last slash, so a
				 // later call with the same name reuses it without a download.
				 pFile=new File(basefile,params[0].substring(params[0].lastIndexOf("/")+1));
				 if(!pFile.exists()){
					 URL httpurl=new URL(encodeURL);
					 HttpURLConnection httpconn=(HttpURLConnection) httpurl.openConnection();
					 httpconn.setRequestProperty("User-agent", "Mozilla/4.0");
					 InputStream inputStream=httpconn.getInputStream();
					 OutputStream outputStream=new FileOutputStream(pFile);
					 
					 byte[] b=new byte[1024];
					 int count=0;
					 while((count=inputStream.read(b))!=-1){
						outputStream.write(b,0,count);
					}
					 outputStream.close();
					 inputStream.close();
					 httpconn.disconnect();
				 }
				  // Runs for both new and cached files, shrinking the image by powers of two to
				  // fit requestWidth.
				  bitmap= getSuitableBitmap(pFile.getAbsolutePath(), requestWidth);
			} catch (IOException e) {
				e.printStackTrace();
				// Only the download throws here: a part file is not kept as the cached image.
				if(pFile!=null){
					pFile.delete();
				}
			}
			
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// If the TextView's tag changed to another URL meanwhile, this result is stale and is
			// dropped.
			if(text.getTag()!=null&&text.getTag().equals(imgurl)){
				text.setText("");
				// The bitmap goes to the left of the text, which is cleared first.
				Drawable drawable=new BitmapDrawable(result);
				text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
		}
 
	}

}
