/*
 * Keeps attendance entries in the checkroll table. The constructor creates the table if it is
 * absent, insertCheckRoll writes a batch in one transaction, queryCheckRoll rebuilds every row as
 * a CheckRollEntry with a nested Classmate, and deleteCheckRoll empties the table. Boolean flags
 * are stored as the integers 1 and 0.
 */
package com.lanronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanronex.entrys.CheckRollEntry;
import com.lanronex.entrys.Classmate;

import java.util.ArrayList;

public class CheckRollDB {
	
	private Context context;
	private SQLiteHelper helper;
	
	public CheckRollDB(Context context) {
		this.context = context;
		helper = new SQLiteHelper(context);
		// Creating the table here means later inserts and queries on a fresh database find it; "If
		// Not Exists" makes repeated construction harmless.
		SQLiteDatabase database=helper.getWritableDatabase();
		String CREATE_CHECKROLLTABLE="Create Table If Not Exists checkroll(_id integer primary key autoincrement,"+
							 "uid varchar(15) not null,"+
							 "name varchar(20) not null,"+
							 "imageurl string ,"+
				 			 "comid varchar(15),"+
							 "daytime string,"+
				 			 "sign integer,"+
				 			 "content string,"+
							 "checked integer,"+
				 			 "qingjiachecked integer,"+
							 "uploadCheckIn integer"+")";
		database.execSQL(CREATE_CHECKROLLTABLE);
		database.close();
	}
	
	public void insertCheckRoll(ArrayList<CheckRollEntry> checklists){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try{
			// Every entry needs a Classmate, because its uid, name and image fill three columns,
			// and uid and name are NOT NULL in the schema.
			for(CheckRollEntry chentry : checklists){
			ContentValues values = new ContentValues();
			values.put("uid", chentry.getClassmate().getUid());
			values.put("name", chentry.getClassmate().getBabyname());
			values.put("imageurl", chentry.getClassmate().getImageurl());
			values.put("comid", chentry.getComid());
			values.put("daytime", chentry.getDaytime());
			values.put("sign", chentry.getSign());
			values.put("content", chentry.getContent());
			values.put("checked", chentry.isChecked()?1:0);
			values.put("qingjiachecked", chentry.isQingjiachecked()?1:0);
			values.put("uploadCheckIn", chentry.isUploadCheckIn()?1:0);
			db.insert("checkroll", null, values);
			}
			// Reached only when the whole loop succeeds; any exception skips it, so endTransaction
			// rolls back every row of the batch and the caller sees no error.
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
		}
		finally{
			db.endTransaction();
		}
	}
	
	public ArrayList<CheckRollEntry> queryCheckRoll(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from checkroll", null);
		ArrayList<CheckRollEntry> entrys = new ArrayList<CheckRollEntry>();
		while(cursor.moveToNext()){
			CheckRollEntry checkRollEntry = new CheckRollEntry();
			Classmate uinfo = new Classmate();
			uinfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			uinfo.setBabyname(cursor.getString(cursor.getColumnIndex("name")));
			uinfo.setImageurl(cursor.getString(cursor.getColumnIndex("imageurl")));
			checkRollEntry.setClassmate(uinfo);
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, while
			// getColumnIndex returns -1.
			checkRollEntry.setComid(cursor.getString(cursor.getColumnIndexOrThrow("comid")));
			checkRollEntry.setDaytime(cursor.getString(cursor.getColumnIndex("daytime")));
			checkRollEntry.setContent(cursor.getString(cursor.getColumnIndex("content")));
			checkRollEntry.setSign(cursor.getInt(cursor.getColumnIndexOrThrow("sign")));
			// Only a stored 1 maps to true; 0 or any other integer gives false.
			if(cursor.getInt(cursor.getColumnIndexOrThrow("checked"))==1)
				checkRollEntry.setChecked(true);
			else
				checkRollEntry.setChecked(false);
			if(cursor.getInt(cursor.getColumnIndexOrThrow("qingjiachecked"))==1)
				checkRollEntry.setQingjiachecked(true);
			else
				checkRollEntry.setQingjiachecked(false);
			if(cursor.getInt(cursor.getColumnIndexOrThrow("uploadCheckIn"))==1)
				checkRollEntry.setUploadCheckIn(true);
			else
				checkRollEntry.setUploadCheckIn(false);
			entrys.add(checkRollEntry);
		}
		return entrys;
	}
	
	public void deleteCheckRoll(){
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes all rows without a condition; the table itself stays.
		db.delete("checkroll", null, null);
	}

}
