/*
 * Read-only row of the xUtils "plan" table for a teaching plan, keyed by id. It holds the title,
 * content, the teacher's name and id, and lasttime, and has no setters, so its fields are filled
 * by reflection.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A teaching plan; lasttime is "yyyy-MM-dd HH:mm:ss".
 */
@Table(name = "plan")
public class Plan {
	@Id
	private String id;
	private String title;
	private String content;
	private String teaname;
	private String teaid;
	/**
	 * Kept as text; callers parse the date themselves.
	 */
	private String lasttime;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTeaname() {
		return teaname;
	}

	public String getTeaid() {
		return teaid;
	}

	public String getLasttime() {
		return lasttime;
	}
}
