/*
 * Holds one diary record, with xUtils annotations mapping its fields to the diary table and ID as
 * the key, plus a list of BBSComment objects in pinglun that has no column annotation.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;

/**
 * @tablename diary
 */
@Table(name = "diary")
public class Diary {
	@Id
	private String ID;

	@Column(column = "Title")
	private String Title;

	@Column(column = "Content")
	private String Content;

	@Column(column = "LastTime")
	private String LastTime;

	@Column(column = "BabyID")
	private String BabyID;

	@Column(column = "Nid")
	private String Nid;

	@Column(column = "Flag")
	private String Flag;

	@Column(column = "n_Type")
	private String n_Type;

	@Column(column = "uname")
	private String uname;

	@Column(column = "imageurl")
	private String imageurl;
	
	/**
	 * Not annotated as a column; it is set only through setPinglun and stays null until then.
	 */
	private ArrayList<BBSComment> pinglun;

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getTitle() {
		return Title;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getBabyID() {
		return BabyID;
	}

	/**
	 * Sets BabyID despite the parameter name iD.
	 */
	public void setBabyID(String iD) {
		this.BabyID = iD;
	}

	public String getLastTime() {
		return LastTime;
	}

	public void setLastTime(String lastTime) {
		this.LastTime = lastTime;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	/**
	 * getWdate and setWdate read and write the same LastTime field as getLastTime and setLastTime,
	 * so the two pairs are interchangeable.
	 */
	public String getWdate() {
		return LastTime;
	}

	public void setWdate(String wdate) {
		this.LastTime = wdate;
	}

	/**
	 * Returns Object's default class-name-and-hash form, not any field values.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public String getNid() {
		return Nid;
	}

	public void setNid(String nid) {
		Nid = nid;
	}

	public String getFlag() {
		return Flag;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

	public String getN_Type() {
		return n_Type;
	}

	public void setN_Type(String n_Type) {
		this.n_Type = n_Type;
	}

	public ArrayList<BBSComment> getPinglun() {
		return pinglun;
	}

	public void setPinglun(ArrayList<BBSComment> pinglun) {
		this.pinglun = pinglun;
	}

}
