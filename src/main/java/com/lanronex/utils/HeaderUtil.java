/*
 * Loads avatar bitmaps from the portrait folder, or downloads them on a background thread with
 * DownHeader. The download encodes the URL's file name and streams the bytes to a local file with
 * the raw name. It then decodes a copy scaled to the app's width and rewrites the file as a JPEG
 * at quality 30. The result is shown only if the ImageView's tag still equals the requested URL,
 * so a reused view does not get a stale picture.
 */
package com.lanronex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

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

public class HeaderUtil {
	private static final String TAG = "headerUtil";

	/**
	 * 从本地获取头像位图
	 * 
	 * @param context
	 *            上下文
	 * @param localUrl
	 *            本地路径
	 * @return 位图对象
	 */
	public Bitmap getHeaderFromLocal(Context context, String localUrl) {
		Bitmap bitmap = null;
		// Creates the portrait folder even on a read, so a later DownHeader can write into it.
		if (!new File("mnt/sdcard/lebaobei/img/portrait").exists()) {
			new File("mnt/sdcard/lebaobei/img/portrait").mkdirs();
		}
		if (new File(localUrl).exists()) {

			ImageDownUtil imageDown = new ImageDownUtil();
			LeBaoBeiApp app = (LeBaoBeiApp) context.getApplicationContext();
			// The app width is passed for both dimensions, so the image is sampled for a square of
			// that size.
			bitmap = imageDown.decodeSampledBitmapfromLocal(localUrl,
					app.gethWidth(), app.gethWidth());

		}

		return bitmap;
	}

	/**
	 * 从网络下载头像的异步类
	 * 
	 * 
	 */
	public class DownHeader extends AsyncTask<String, Integer, Bitmap> {
		private ImageView img;
		private Context context;
		/**
		 * Set in doInBackground and read in onPostExecute to match against the view's tag.
		 */
		private String netUrl;

		public DownHeader(ImageView img, Context contex) {
			super();
			this.img = img;
			this.context = contex;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				Log.i(TAG, "url:" + params[0]);
				netUrl = params[0];
				// Only the last path segment is encoded. URLEncoder turns a space into "+", which
				// is swapped for "%20", so "my pic.jpg" becomes "my%20pic.jpg".
				String subStrFileName = netUrl.substring(netUrl.lastIndexOf("/") + 1);
				String subStrUrl = netUrl.substring(0, netUrl.lastIndexOf("/") + 1);
				String encodeURL = subStrUrl
						+ URLEncoder.encode(subStrFileName, "UTF-8").replaceAll("\\+",
								"%20");

				URL httpurl = new URL(encodeURL);
				LeBaoBeiApp app = (LeBaoBeiApp) context.getApplicationContext();
				// The local name uses the unencoded segment, and its leading "/" comes from the
				// substring.
				String localUrl = "mnt/sdcard/lebaobei/img/portrait"
						+ netUrl.substring(netUrl.lastIndexOf("/"));
				HttpURLConnection conn = (HttpURLConnection) httpurl
						.openConnection();

				conn.setRequestProperty("User-agent", "Mozilla/4.0");
				InputStream in = conn.getInputStream();

				OutputStream os = new FileOutputStream(localUrl);

				byte[] buff = new byte[1024];
				int len = 0;
				while ((len = in.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
				ImageDownUtil imageDown = new ImageDownUtil();

				bitmap = imageDown.decodeSampledBitmapfromLocal(localUrl,
						app.gethWidth(), app.gethWidth());
				// The JPEG copy takes the place of the downloaded bytes instead of following them.
				os.close();
				os = new FileOutputStream(localUrl);
				// If decoding gave null, this throws, the catch below prints it, and the task
				// returns null.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30, os);
				os.close();
				in.close();
				conn.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The caller must set the view's tag to the same URL before running the task. With no
			// tag, or a tag changed meanwhile, the result is dropped.
			if (img.getTag() != null) {
				if (img.getTag().equals(netUrl)) {
					img.setImageBitmap(result);
				}
			}
			super.onPostExecute(result);
		}

	}
}
