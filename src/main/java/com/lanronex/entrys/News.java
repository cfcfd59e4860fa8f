/*
 * Read-only row of the xUtils "news" table for one class notice, keyed by id. It holds the title,
 * the Base64 HTML body, the sender's name and the added time, and has no setters, so its fields
 * are set by reflection.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A class notice; scontent is Base64 HTML.
 */
@Table(name = "news")
public class News {
	@Id
	private String id;
	private String stitle;
	private String scontent;
	private String sendname;
	private String addtime;

	public String getId() {
		return id;
	}

	public String getStitle() {
		return stitle;
	}

	public String getScontent() {
		return scontent;
	}

	public String getSendname() {
		return sendname;
	}

	public String getAddtime() {
		return addtime;
	}
}
