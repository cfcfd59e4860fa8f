/*
 * Read-only reply to a comment: its own id, the id and author name of the comment answered, and
 * its text. Fields are set by reflection, since there are no setters.
 */
package com.lanronex.entrys;

/**
 * A reply to a comment.
 */
public class ReplyComment {
	private String id;
	private String commentid;
	private String commentuname;
	private String content;

	public String getId() {
		return id;
	}

	public String getCommentid() {
		return commentid;
	}

	public String getCommentuname() {
		return commentuname;
	}

	public String getContent() {
		return content;
	}
}
