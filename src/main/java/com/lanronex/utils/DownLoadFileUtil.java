/*
 * Downloads the image behind a chat message and stores it as a local JPEG. The chat's content is
 * posted as the "id" to the image service. The base64 text is cut out of the tagged response and
 * decoded, then written under the photo folder with a random UUID name. The chat's content is then
 * replaced by that file path and handed back. One listener, set on the shared instance, gets the
 * start, success and failure callbacks for every download, so setDownLoadFileListener must be
 * called before downLoadFile.
 */
package com.lanronex.utils;

import android.util.Base64;

import com.lanronex.entrys.Chat;
import com.lanronex.myinterface.OnDownLoadFileListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DownLoadFileUtil {
	/**
	 * Shared by every download on the single instance. Setting a new listener also redirects the
	 * callbacks of downloads still in flight.
	 */
	private OnDownLoadFileListener downLoadFileListener;

	/**
	 * 设置下载回调
	 * 
	 * @param downLoadFileListener
	 *            监听回调
	 */
	public void setDownLoadFileListener(
			OnDownLoadFileListener downLoadFileListener) {
		this.downLoadFileListener = downLoadFileListener;
	}

	private static final String GETIMAGEBYID = "http://lms.example/LBBService.asmx/GetImageByID";
	private static DownLoadFileUtil downLoadFileUtil;

	/**
	 * 私有的构造函数
	 */
	private DownLoadFileUtil() {
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static DownLoadFileUtil getInstance() {
		if (downLoadFileUtil == null) {
			downLoadFileUtil = new DownLoadFileUtil();
		}
		return downLoadFileUtil;
	}

	/**
	 * 获取下载每项的base64编码
	 * 
	 * @param chat
	 *            含唯一标识
	 */
	public void downLoadFile(final Chat chat) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// Before the call the chat's content holds the image id, and after a success it holds the
		// local file path.
		params.addBodyParameter("id", chat.getContent());
		httpUtils.send(HttpRequest.HttpMethod.POST, GETIMAGEBYID, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						downLoadFileListener.onStartDownload("下载开始");
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						// The two cuts drop the text up to the first and then the second ">". For
						// "<?xml ...?><string ...>QUJD</string>" this leaves "QUJD</string>", and
						// the next line cuts at the last "<" to keep "QUJD".
						result = result.substring(result.indexOf(">") + 1);
						result = result.substring(result.indexOf(">") + 1);
						result = result.substring(0, result.lastIndexOf("<"))
								.trim();
						byte[] buffer = Base64.decode(result, Base64.DEFAULT);
						File file = new File("mnt/sdcard/lebaobei/img/photo");
						if (!file.exists()) {
							file.mkdirs();
						}
						File pfile = new File("mnt/sdcard/lebaobei/img/photo",
								UUID.randomUUID().toString() + ".jpg");
						String filename = pfile.getAbsolutePath();
						try {
							FileOutputStream fos = new FileOutputStream(pfile);
							fos.write(buffer);
							fos.flush();
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						chat.setContent(filename);

						downLoadFileListener.onDownloadSuccess(chat);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						downLoadFileListener.onDownloadFail("访问服务器失败");
					}

				});
	}

}
