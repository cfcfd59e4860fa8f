/*
 * Saves Chat objects as rows of the chatcontent table and rebuilds them from it. Each method opens
 * a database from SQLiteHelper and closes it before returning, so no handle is held between calls.
 * Rows are read by the rid and sid pair, and deleted by that pair plus time.
 */
package com.lanronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanronex.entrys.Chat;

import java.util.ArrayList;

public class ChatRecordDB {

	private SQLiteHelper dbhelper;
	
	public ChatRecordDB(Context c){
		dbhelper = new SQLiteHelper(c);
	}
	
	/**
	 * 插入聊天记录
	 */
	public void addChatRecord(ArrayList<Chat> records){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Each row is a separate insert outside any transaction; an empty list only opens and
		// closes the database.
		for(Chat c:records){
			ContentValues value = new ContentValues();
			value.put("rid", c.getRId());
			value.put("rn", c.getRName());
			value.put("sid", c.getSId());
			value.put("content", c.getContent());
			value.put("time", c.getTime());
			value.put("type", c.getType());
			value.put("flag", c.getFlag());
			value.put("sor", c.getSendOrRecieve());	
			db.insert("chatcontent", null, value);
		}
		db.close();
	}
	
	/**
	 * Uses the same column mapping as addChatRecord for a single message, then logs its content.
	 */
	public void addSingleRecord(Chat c){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("rid", c.getRId());
		value.put("rn", c.getRName());
		value.put("sid", c.getSId());
		value.put("content", c.getContent());
		value.put("time", c.getTime());
		value.put("type", c.getType());
		value.put("flag", c.getFlag());
		value.put("sor", c.getSendOrRecieve());	
		db.insert("chatcontent", null, value);
		Log.i("ChatRecordDB","插入聊天记录："+c.getContent());
		db.close();
	}
	
	/**
	 * 查询聊天记录
	 */
	public ArrayList<Chat> getChatRecord(String rid,String sid){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Only rows where both ids match are returned, in whatever order SQLite yields, since
		// there is no ORDER BY; no match gives an empty list, not null.
		Cursor c = db.rawQuery("select * from chatcontent where rid=? and sid=?",new String[]{rid,sid});
		ArrayList<Chat> records = new ArrayList<Chat>();
		while(c.moveToNext()){
			Chat chat = new Chat();
			chat.setSId(c.getString(c.getColumnIndex("sid")));
			chat.setRId(c.getString(c.getColumnIndex("rid")));
			chat.setRName(c.getString(c.getColumnIndex("rn")));
			chat.setContent(c.getString(c.getColumnIndex("content")));
			chat.setTime(c.getString(c.getColumnIndex("time")));
			chat.setSendOrRecieve(c.getInt(c.getColumnIndex("sor")));
			chat.setFlag(c.getInt(c.getColumnIndex("flag")));
			chat.setType(c.getInt(c.getColumnIndex("type")));
			records.add(chat);
		}
		c.close();
		db.close();
		return records;
	}
	/**
	 * 删除所有聊天记录
	 */
	public void deleteAllRecord(){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.delete("chatcontent", null, null);
		db.close();
	}
	
	/**
	 * 删除单条聊天记录
	 */
	public void deleteRecord(Chat chat){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Every row with this sid, rid and time is removed, so two messages with identical values
		// in all three columns are deleted together.
		db.delete("chatcontent", "sid=? and rid=? and time=?", new String[]{chat.getSId(),chat.getRId(),chat.getTime()});
		db.close();
	}
}
