/*
 * Stores and reads chat records in the outlinerecord table that SQLiteHelper creates, mapping each
 * row to and from Chat or ChatHistory. Every method gets its own database from the shared helper
 * and closes it before returning, so callers hold no connection between calls. Rows are written
 * one at a time by addRecord or all together in one transaction by insertList. They are read back
 * either by the pair of rid and sid or by sid alone.
 */
package com.lanronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;

import java.util.ArrayList;

public class OutLineRecordDB {
	private SQLiteHelper oHelper;

	public OutLineRecordDB(Context context) {
		oHelper = new SQLiteHelper(context);
	}

	public void addRecord(Chat chat) {
		SQLiteDatabase db = oHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sid", chat.getSId());
		values.put("rid", chat.getRId());
		values.put("rn", chat.getRName());
		values.put("content", chat.getContent());
		values.put("type", chat.getType());
		values.put("sor", chat.getSendOrRecieve());
		values.put("time", chat.getTime());
		values.put("flag", chat.getFlag());
		// The column names here must match the outlinerecord schema in SQLiteHelper; insert
		// returns -1 on a constraint failure instead of throwing, and the returned row id is not
		// used.
		db.insert("outlinerecord", null, values);
		db.close();
	}
	public void deleteByRid(String rid,String sid) {
		SQLiteDatabase db = oHelper.getWritableDatabase();
		db.delete("outlinerecord", "rid=? and sid=?", new String[] {rid,
				sid });
		Log.i("OutLineRecordDB", "删除记录"+sid+";"+rid);
		db.close();
	}
	/**
	 * Removes every record for sid whatever its rid, unlike deleteByRid, which needs both to
	 * match.
	 */
	public void deleteBySid(String sid) {
		SQLiteDatabase db = oHelper.getWritableDatabase();
		db.delete("outlinerecord", " sid=?", new String[] {sid });
		db.close();
	}
	public int getAllCount(String sid){
		SQLiteDatabase db = oHelper.getReadableDatabase();
		// Counts by fetching every matching row and reading the cursor size, so the cost grows
		// with the number of rows stored for sid.
		Cursor cursor=db.rawQuery("select * from outlinerecord where sid=?", new String[]{sid});
		int count=cursor.getCount();
		cursor.close();
		db.close();
		return count;
		
	}
	public ArrayList<Chat> getRecordByRid(String rid,String sid) {
		SQLiteDatabase db = oHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from outlinerecord"
				+ " where rid=? and sid=?", new String[] { rid,
				sid });
		
		ArrayList<Chat> records = new ArrayList<Chat>();
		// Rows come back in whatever order SQLite returns, since the query has no ORDER BY.
		while (cursor.moveToNext()) {
			Chat chat = new Chat();
			chat.setSId(cursor.getString(cursor.getColumnIndex("sid")));
			chat.setRId(cursor.getString(cursor.getColumnIndex("rid")));
			chat.setRName(cursor.getString(cursor.getColumnIndex("rn")));
			chat.setContent(cursor.getString(cursor.getColumnIndex("content")));
			chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
			chat.setTime(cursor.getString(cursor.getColumnIndex("time")));
			chat.setSendOrRecieve(cursor.getInt(cursor.getColumnIndex("sor")));
			chat.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
			records.add(chat);
		}
		cursor.close();
		db.close();
		return records;
	}
	public void insertList(ArrayList<Chat> chats){
		SQLiteDatabase db = oHelper.getWritableDatabase();
		// Wraps all inserts in one transaction: if any step throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row from this call. An insert that fails by
		// returning -1 does not throw, so it does not roll back the rest.
		db.beginTransaction();
		try{
		for(Chat chat:chats){
			ContentValues values = new ContentValues();
			values.put("sid", chat.getSId());
			values.put("rid", chat.getRId());
			values.put("rn", chat.getRName());
			values.put("content", chat.getContent());
			values.put("type", chat.getType());
			values.put("sor", chat.getSendOrRecieve());
			values.put("time", chat.getTime());
			values.put("flag", chat.getFlag());
			db.insert("outlinerecord", null, values);
		}
		db.setTransactionSuccessful();
		}catch(Exception e){
			Log.i("OutLineRecordDB", e.getMessage());
		}finally{
			db.endTransaction();
		}
		db.close();
	}
	public ArrayList<ChatHistory> getOutHistory(String sid) {
		SQLiteDatabase db = oHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from outlinerecord"
				+ " where sid=? ", new String[] { sid });
		
		ArrayList<ChatHistory> chats = new ArrayList<ChatHistory>();
		// Builds one ChatHistory per stored row with no grouping, so the same rid can appear
		// several times, and lastContent and lastTime are that row's own values.
		while (cursor.moveToNext()) {
			ChatHistory chat = new ChatHistory();
			chat.setSid(cursor.getString(cursor.getColumnIndex("sid")));
			chat.setRid(cursor.getString(cursor.getColumnIndex("rid")));
			chat.setRname(cursor.getString(cursor.getColumnIndex("rn")));
			chat.setLastContent(cursor.getString(cursor.getColumnIndex("content")));
			chat.setLastTime(cursor.getString(cursor.getColumnIndex("time")));
			chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
			chats.add(chat);
		}
		cursor.close();
		db.close();
		return chats;
	}
}
