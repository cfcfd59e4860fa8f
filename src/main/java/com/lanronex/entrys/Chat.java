/*
 * A chat message row stored in the xUtils table "chat" and keyed by _id. compareTo orders messages
 * by their time text, then by _id. The long overload of setTime writes that text from epoch millis
 * in the default time zone.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat message. sendOrRecieve: 0 sent, 1 received; type: 0 text, 1 image, 2 record, 3 notice,
 * 4 friend request, 5 request accepted. time is "yyyy-MM-dd HH:mm:ss", so messages sort by it.
 */
@Table(name = "chat")
public class Chat implements Comparable<Chat> {
	@Id
	private String _id;
	private String content;
	private int flag;
	private String rId;
	private String rName;
	private String sId;
	private int sendOrRecieve;
	private String time;
	private int type;

	/** Oldest first; messages of the same second keep their _id (creation millis) order. */
	@Override
	public int compareTo(Chat another) {
		// String.valueOf turns a null time into "null", so the comparison never throws. The
		// fixed-width, zero-padded fields run from year to second, so text order matches time
		// order.
		int c = String.valueOf(time).compareTo(String.valueOf(another.time));
		if (c == 0)
			c = String.valueOf(_id).compareTo(String.valueOf(another._id));
		return c;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getRId() {
		return rId;
	}

	public void setRId(String rId) {
		this.rId = rId;
	}

	public String getRName() {
		return rName;
	}

	public void setRName(String rName) {
		this.rName = rName;
	}

	public String getSId() {
		return sId;
	}

	public void setSId(String sId) {
		this.sId = sId;
	}

	public int getSendOrRecieve() {
		return sendOrRecieve;
	}

	public void setSendOrRecieve(int sendOrRecieve) {
		this.sendOrRecieve = sendOrRecieve;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/** Stores the given millis as "yyyy-MM-dd HH:mm:ss". */
	public void setTime(long millis) {
		// A new formatter is made on each call, so calls from several threads share no formatter.
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
