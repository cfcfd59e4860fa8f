/*
 * Holds an offline message's sender id and name, its content and its type, all as strings; it has
 * getters only.
 */
package com.lanronex.entrys;

/**
 * A chat message kept by the service while the receiver was offline.
 */
public class ChatKeng {
	private String sendid;
	private String sendname;
	private String scontent;
	private String type;

	public String getSendid() {
		return sendid;
	}

	public String getSendname() {
		return sendname;
	}

	public String getScontent() {
		return scontent;
	}

	public String getType() {
		return type;
	}
}
