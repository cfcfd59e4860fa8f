/*
 * Fetches the contact list with an xUtils GET request and reports the outcome to an Android
 * Handler. On success it cuts the JSON array out of the response body, parses it with Gson into an
 * ArrayList of Friend, and sends it as the message object. A body with no "[" and a failed request
 * both send the same fail code.
 */
package com.lanronex.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanronex.entrys.Friend;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 联系人类的数据业务处理工具类
 * 
 */
public class ContactUtils {
	// 返回联系人列表类型标示
	public static final int GETCONTACT_FAIL = 10100;
	/**
	 * These two values go in Message.what, so the receiving Handler tells success from failure by
	 * them alone.
	 */
	public static final int GETCONTACT_SUCCESS = 10101;

	static final String TAG = ContactUtils.class.getSimpleName();

	/**
	 * 请求联系人列表
	 * 
	 * @param requestURL
	 *            请求地址
	 * @param handler
	 *            处理完毕返回消息
	 */
	public static void RequestContact(String requestURL, final Handler handler) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, requestURL,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						// The body can wrap the array in other text. The cut runs from the first
						// "[" to the last "]", so "x[{..}]y" becomes "[{..}]".
						if (response.indexOf("[") != -1) {
							response = response.substring(response
									.indexOf("["), response.lastIndexOf("]") + 1);
							Gson gson = new Gson();
							// The TypeToken keeps the generic type ArrayList<Friend> at runtime,
							// so Gson builds Friend objects and not plain maps.
							Type type = new TypeToken<ArrayList<Friend>>() {
							}.getType();

							Log.i(TAG, "加载列表完成");
							Message msg = handler.obtainMessage();
							// The receiver has to cast msg.obj back to ArrayList<Friend>. It is
							// the whole list, not a copy of any cached one.
							msg.obj = gson.fromJson(response, type);
							msg.what = GETCONTACT_SUCCESS;
							handler.sendMessage(msg);

						} else if (handler != null) {
							handler.sendEmptyMessage(GETCONTACT_FAIL);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure gives the same GETCONTACT_FAIL as a body with no
						// array, so the Handler cannot tell the two cases apart.
						if (handler != null) {
							handler.sendEmptyMessage(GETCONTACT_FAIL);
						}
						Log.i(TAG, "加载失败");
					}

				});

	}

}
