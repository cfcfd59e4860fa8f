/*
 * Pulls pending messages for one user from two web service calls, turns the returned JSON array
 * into OutlineRecord rows, stores them through DbUtils and reports the outcome to a Handler. Each
 * response is cut from its first '[' to its last ']' before Gson reads it as a list of ChatKeng.
 * Both pulls give rows ids counted up from the current millisecond. getSlms maps message kinds to
 * type codes and adds audio length, while getFriendRequest writes every row as type 4.
 */
package com.lanronex.utils;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanronex.entrys.ChatKeng;
import com.lanronex.services.BackgroundServices;
import com.lanronex.entrys.OutlineRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PushUtil {
	
	
	
	/**
	 * Handler codes: PULLSUCCESS with the "chats" list when an array was found, PULLFAIL on HTTP
	 * failure, PULLNOTHING when the response has no '['.
	 */
	public static void getSlms(final String rid, final Handler handler, final DbUtils db) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("rid", rid);
		HttpUtils utils = new HttpUtils();
		// The callback runs later; the method returns as soon as the request is sent.
		utils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/GetSlms", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(BackgroundServices.PULLFAIL);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if (result.indexOf("[") != -1) {
					Log.i("PushUtil", "取到数据解析中");
					// Strips whatever wraps the array: a response like "<string>[{...}]</string>"
					// yields "[{...}]".
					String chatKengs = result.substring(result.indexOf("["), result.lastIndexOf("]") + 1);
					Gson gson = new Gson();
					Type type = new TypeToken<List<ChatKeng>>() {
					}.getType();
					ArrayList<ChatKeng> keng = gson.fromJson(chatKengs, type);
					ArrayList<OutlineRecord> pulledChats = new ArrayList<OutlineRecord>();
					long id = System.currentTimeMillis();
					for (ChatKeng chatK : keng) {
						OutlineRecord chat = new OutlineRecord();
						// one key each, in the order they came
						chat.set_id(String.valueOf(id++));
						chat.setRId(chatK.getSendid());
						chat.setRName(chatK.getSendname());
						// Time is when the row is built here, not a time taken from the server
						// data.
						chat.setTime(System.currentTimeMillis());
						Log.i("BackgroundServices", "type:" + chatK.getType());
						chat.setContent(chatK.getScontent());
						// Codes: "text" 0, "image" 1, "record" 2, "notice" 3; no setType call is
						// made for any other string.
						if (chatK.getType().equals("text"))
							chat.setType(0);
						if (chatK.getType().equals("record")) {
							chat.setType(2);
							// For audio the content becomes "seconds,original content", e.g.
							// "12,<content>", with the length read from the content by
							// MediaPlayer.
							int time = getDuration(chat.getContent());
							chat.setContent(time + "," + chat.getContent());
						}
						if (chatK.getType().equals("image"))
							chat.setType(1);
						if (chatK.getType().equals("notice"))
							chat.setType(3);
						chat.setSId(rid);
						chat.setSendOrRecieve(1);
						chat.setFlag(1);
						pulledChats.add(chat);
					}
					try {
						// A failed save is only printed, and the handler still receives the pulled
						// list.
						db.saveAll(pulledChats); //保存到数据库
					} catch (DbException e) {
						e.printStackTrace();
					}
					Bundle b = new Bundle();
					b.putParcelableArrayList("chats", pulledChats);
					Message m = new Message();
					m.setData(b);
					m.what = pulledChats.isEmpty() ? BackgroundServices.PULLNOTHING : BackgroundServices.PULLSUCCESS;// an empty list is nothing pulled
					handler.sendMessage(m);
					return;
				}
				handler.sendEmptyMessage(BackgroundServices.PULLNOTHING);
			}

		});
	}

	public static void getFriendRequest(final String uid, final Handler handler, final DbUtils db) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/GetSlmsByRid", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(BackgroundServices.PULLFAIL);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if (result.indexOf("[") != -1) {
					Log.i("PushUtil", "取到数据解析中");
					String chatKengs = result.substring(result.indexOf("["), result.lastIndexOf("]") + 1);
					Gson gson = new Gson();
					Type type = new TypeToken<List<ChatKeng>>() {
					}.getType();
					ArrayList<ChatKeng> keng = gson.fromJson(chatKengs, type);
					ArrayList<OutlineRecord> pulledChats = new ArrayList<OutlineRecord>();
					long id = System.currentTimeMillis();
					for (ChatKeng chatK : keng) {
						OutlineRecord chat = new OutlineRecord();
						chat.set_id(String.valueOf(id++));
						chat.setRId(chatK.getSendid());
						chat.setRName(chatK.getSendname());
						chat.setTime(System.currentTimeMillis());
						// Every item is stored as type 4, whatever type the server gave.
						chat.setType(4);
						chat.setContent(chatK.getScontent());
						chat.setSId(uid);
						chat.setSendOrRecieve(1);
						chat.setFlag(1);
						pulledChats.add(chat);
					}
					try {
						// Unlike getSlms, saveOrUpdateAll replaces rows whose ids already exist
						// instead of only inserting.
						db.saveOrUpdateAll(pulledChats); //保存到数据库
					} catch (DbException e) {
						e.printStackTrace();
					}
					Bundle b = new Bundle();
					b.putParcelableArrayList("chats", pulledChats);
					Message m = new Message();
					m.setData(b);
					m.what = pulledChats.isEmpty() ? BackgroundServices.PULLNOTHING : BackgroundServices.PULLSUCCESS;// an empty list is nothing pulled
					handler.sendMessage(m);
					return;
				}
				handler.sendEmptyMessage(BackgroundServices.PULLNOTHING);
			}

		});
	}
	/**
	 * 获取音频和视频的时长，以秒为单位
	 * 
	 * @param filename
	 * @return
	 */
	public static int getDuration(String filename) {
		// prepare runs synchronously in the calling thread. If setDataSource or prepare fails, the
		// error is printed and getDuration is still called.
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filename);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int duration = mediaPlayer.getDuration(); // 毫秒
		mediaPlayer.release();
		// Integer division truncates before rounding: 12900 ms gives 12, not 13.
		return (int) Math.round(duration / 1000);
	}
}
