/*
 * Creates and opens the local SQLite database lbb at schema version 1, defining four tables when
 * the file is first created; the outlinerecord table has the same columns as chatcontent and is
 * the one OutLineRecordDB reads and writes.
 */
package com.lanronex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper{
	private static final String DATABASE="lbb";
	private static final String CHATCONTENT="chatcontent";
	public SQLiteHelper(Context context) {
		super(context, DATABASE, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE table IF NOT EXISTS "
				+ "historyrecord"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT ,sid text not null,rid text not null,rn text not null,lc text not null,ls varchar(20),type INTEGER,imgurl text not null)");
		db.execSQL("CREATE table IF NOT EXISTS " +
				CHATCONTENT+
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT,sid text not null,rid varchar(15),rn varchar(20),content text,time text,type INTEGER,sor INTEGER,flag INTEGER)");
		db.execSQL("CREATE table IF NOT EXISTS " + "contactslist"
				+ "(_id Integer primary key autoincrement,sid text not null,id String not null, name String ,sex String ,image String ,_group integer)");
		db.execSQL("CREATE table IF NOT EXISTS " +
				"outlinerecord"+
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT,sid text not null,rid varchar(15),rn varchar(20),content text,time text,type INTEGER,sor INTEGER,flag INTEGER)");
	}

	/**
	 * Does nothing, so raising the version passed to super would leave existing tables unchanged
	 * rather than recreating or altering them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
