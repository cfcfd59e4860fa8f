/*
 * Read-only reply to a forum topic, holding its id, the author's id and name, the HTML content and
 * a last-time string. With no setters or constructor, its fields stay null unless they are set by
 * reflection.
 */
package com.lanronex.entrys;

/**
 * A reply to a forum topic; content is HTML.
 */
public class Comment {
	private String id;
	private String adduid;
	private String adduname;
	private String content;
	private String lasttime;

	public String getId() {
		return id;
	}

	public String getAdduid() {
		return adduid;
	}

	public String getAdduname() {
		return adduname;
	}

	public String getContent() {
		return content;
	}

	public String getLasttime() {
		return lasttime;
	}
}
