/*
 * A row of the xUtils table "chathistory", keyed by the contact id rid. Each contact therefore has
 * one row, which holds the last message's text, time, picture URL and type.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One row of the chat list: the last message with one contact (rid).
 */
@Table(name = "chathistory")
public class ChatHistory {
	/**
	 * As the key, rid allows only one history row per contact.
	 */
	@Id
	private String rid;
	private String rname;
	private String lastContent;
	private String lastTime;
	private String imgurl;
	private String sid;
	private int type;

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getRname() {
		return rname;
	}

	public void setRname(String rname) {
		this.rname = rname;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
