/*
 * Stores conversation summaries (name, image, last content, last time and type) in historyrecord,
 * addressed by the rid and sid pair. Callers must choose addHistory for a new pair and
 * updateHistory for an existing one, since neither method checks for the other case. Every method
 * opens and closes its own database.
 */
package com.lanronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanronex.entrys.ChatHistory;

import java.util.ArrayList;

public class HistoryDB {

	private SQLiteHelper helper;
	
	public HistoryDB(Context c){
		helper= new SQLiteHelper(c);
	}
	
	/**
	 * These column-name constants are shared by the writes and the cursor reads; LT maps to the
	 * column "ls", so use the constant rather than a literal.
	 */
	private final String TABLE="historyrecord";
	private final String RID="rid";
	private final String RN="rn"; 
	private final String LC="lc";
	private final String LT="ls";
	private final String IMG="imgurl";
	private final String SID="sid";
	private final String TYPE="type";
	
	/**
	 * 插入一条新记录，还不存在
	 */
	public void addHistory(ChatHistory c){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(RID, c.getRid());
		values.put(RN, c.getRname());
		values.put(LC, c.getLastContent());
		values.put(LT, c.getLastTime());
		values.put(IMG, c.getImgurl());
		values.put(SID, c.getSid());
		values.put(TYPE, c.getType());
		// There is no existence check, so calling this twice for the same rid and sid leaves two
		// rows, and getHistoryList returns both.
		db.insert(TABLE, null, values);
		Log.i("HistoryDB","插入记录："+c.getRid()+c.getRname()+c.getImgurl()+c.getSid()+c.getType());
		db.close();
	}
	
	/**
	 * 更新一条已存在的记录的最后内容、时间和类型
	 */
	public void updateHistory(ChatHistory c){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LC, c.getLastContent());
		values.put(LT, c.getLastTime());
		values.put(TYPE, c.getType());
		// Only content, time and type change; the name and image keep their first values. If no
		// row matches the pair, nothing is written and no row is created.
		db.update(TABLE, values, "rid=? and sid=?",new String[] {c.getRid(),c.getSid()});
		db.close();
	}
	
	/**
	 * 根据条件查询所有历史记录
	 */
	public ArrayList<ChatHistory> getHistoryList(String sid){
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<ChatHistory> histories = new ArrayList<ChatHistory>();
		
		Cursor c = db.rawQuery("select * from historyrecord where sid=?",new String[]{sid});
		while(c.moveToNext()){
			ChatHistory history = new ChatHistory();
			history.setRid(c.getString(c.getColumnIndex(RID)));
			history.setRname(c.getString(c.getColumnIndex(RN)));
			history.setLastContent(c.getString(c.getColumnIndex(LC)));
			history.setLastTime(c.getString(c.getColumnIndex(LT)));
			history.setImgurl(c.getString(c.getColumnIndex(IMG)));
			history.setSid(c.getString(c.getColumnIndex(SID)));
			history.setType(c.getInt(c.getColumnIndex(TYPE)));
			histories.add(history);
		}
		c.close();
		db.close();
		return histories;
	}
	
	/**
	 * 根据接收者id删除一条历史记录
	 */
	public void deleteHistoryByRid(String rid,String sid){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE, "rid=? and sid=?", new String[]{rid,sid});
		db.close();
	}
	
	/**
	 * 删除该用户的所有历史记录
	 */
	public void deleteAllHistory(String sid){
		SQLiteDatabase db = helper.getWritableDatabase();
		// Limited to one sid, unlike deleteHistoryByRid, which also needs the rid.
		db.delete(TABLE, "sid=?", new String[]{sid});
		db.close();
	}
}
