/*
 * Holds teachers, classmates and classmates' family in one contactslist table. The _group column
 * tells them apart (1, 2 and 3 in the queries here), and sid scopes each row. Each insert method
 * writes its whole list in one transaction. Each getter selects one group for one sid and maps the
 * shared id, name, sex and image columns onto its entity type. The database is opened and closed
 * on every call.
 */
package com.lanronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.Teacher;

import java.util.ArrayList;

public class ContactsListDB {
	private SQLiteHelper openHelper;

	public ContactsListDB(Context context) {
		openHelper = new SQLiteHelper(context);
	}
	
	/**
	 * 插入教师列表
	 */
	public void insertTeacherlist(ArrayList<Teacher> list){
		// Inserts never look for an existing id, so loading a list twice stores duplicates, and
		// the getters return all of them.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Teachers carry their own group and sid, so their rows land under whatever values the
			// objects hold; getTeacherList finds only those whose group is 1.
			for(Teacher t : list){
				ContentValues values = new ContentValues();
				values.put("id", t.getUid());
				values.put("name", t.getTruename());
				values.put("sex", t.getSex());
				values.put("image", t.getImageurl());
				values.put("_group", t.getGroup());
				values.put("sid", t.getSid());
				db.insert("contactslist", null, values);
			}
			// An exception anywhere in the loop skips this line, so endTransaction discards every
			// row of the list and the error is only logged.
			db.setTransactionSuccessful();
		} 
		catch (Exception e) {
			Log.i("ContactsListDB",e.getMessage());
		} 
		finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 插入同学列表
	 */
	public void insertClassMatelist(ArrayList<Classmate> list, String sid){
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for(Classmate t : list){
			ContentValues values = new ContentValues();
			values.put("id", t.getUid());
			values.put("name", t.getBabyname());
			values.put("sex", t.getSex());
			values.put("image", t.getImageurl());
			// The group comes from each Classmate and the sid from the argument, so
			// getClassmatesList sees only entries whose group is 2.
			values.put("_group", t.getGroup());
			values.put("sid", sid);
			db.insert("contactslist", null, values);
			}
			db.setTransactionSuccessful();
		} 
		catch (Exception e) {
			Log.i("ContactsListDB",e.getMessage());
		} 
		finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 插入同学的家人列表
	 */
	public void insertFriendlist(ArrayList<Friend> list, String sid){
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for(Friend t : list){
				ContentValues values = new ContentValues();
				values.put("id", t.getUid());
				values.put("name", t.getUname());
				values.put("sex", t.getSex());
				values.put("image", t.getImageurl());
				// Family entries have no group of their own; 3 is written so that getFriendList
				// can select them.
				values.put("_group", 3);
				values.put("sid", sid);
				db.insert("contactslist", null, values);
			}
			db.setTransactionSuccessful();
		} 
		catch (Exception e) {
			Log.i("ContactsListDB",e.getMessage());
		} 
		finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 获取老师列表
	 */
	public ArrayList<Teacher> getTeacherList(String sid){
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from contactslist where _group=? and sid=?",new String[]{"1",sid});
		ArrayList<Teacher> teachers = new ArrayList<Teacher>();
		while(c.moveToNext()){
			Teacher t = new Teacher();
			t.setUid(c.getString(c.getColumnIndex("id")));
			t.setTruename(c.getString(c.getColumnIndex("name")));
			t.setSex(c.getString(c.getColumnIndex("sex")));
			t.setImageurl(c.getString(c.getColumnIndex("image")));
			t.setGroup(c.getInt(c.getColumnIndex("_group")));
			teachers.add(t);
		}
		c.close();
		db.close();
		return teachers;
	}
	
	/**
	 * 获取同学列表
	 */
	public ArrayList<Classmate> getClassmatesList(String sid){
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Uses the same filter as getTeacherList with group 2; it returns an empty list, never
		// null, when nothing matches.
		Cursor c = db.rawQuery("select * from contactslist where _group=? and sid=?",new String[]{"2",sid});
		ArrayList<Classmate> classmates = new ArrayList<Classmate>();
		while(c.moveToNext()){
			Classmate s = new Classmate();
			s.setUid(c.getString(c.getColumnIndex("id")));
			s.setBabyname(c.getString(c.getColumnIndex("name")));
			s.setSex(c.getString(c.getColumnIndex("sex")));
			s.setImageurl(c.getString(c.getColumnIndex("image")));
			s.setGroup(c.getInt(c.getColumnIndex("_group")));
			classmates.add(s);
		}
		c.close();
		db.close();
		return classmates;
	}
	
	/**
	 * 获取同学家人列表
	 */
	public ArrayList<Friend> getFriendList(String sid){
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from contactslist where _group=? and sid=?",new String[]{"3",sid});
		ArrayList<Friend> friends = new ArrayList<Friend>();
		// Friend rows are rebuilt without a group, because the query already fixes it at 3.
		while(c.moveToNext()){
			Friend f = new Friend();
			f.setUid(c.getString(c.getColumnIndex("id")));
			f.setUname(c.getString(c.getColumnIndex("name")));
			f.setSex(c.getString(c.getColumnIndex("sex")));
			f.setImageurl(c.getString(c.getColumnIndex("image")));
			friends.add(f);
		}
		c.close();
		db.close();
		return friends;
	}
	
	public String getImgurlByRid(String sid,String rid){
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select image from contactslist where sid=? and id=?",new String[]{sid,rid});
		String url = null;
		// If several rows match, the last one read wins; with no match the result stays null.
		while(c.moveToNext()){
			url = c.getString(c.getColumnIndex("image"));
		}
		c.close();
		db.close();
		return url;
	}
	public void deletelist() {
		SQLiteDatabase db=openHelper.getWritableDatabase();
		// Deletes rows of every group and every sid, not only those of one user.
		db.delete("contactslist", null, null);
	}
}
