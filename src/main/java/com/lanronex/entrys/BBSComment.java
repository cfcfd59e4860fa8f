/*
 * Holds a comment's text, author fields, time and dynamiID, with xUtils annotations mapping the
 * fields to columns of the comment table and id as its key.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name="comment")
public class BBSComment {
	@Id
	private String id;
	@Column(column="content")
	private String content;
	@Column(column="commentuid")
	private String commentuid;
	@Column(column="commentuname")
	private String commentuname;
	@Column(column="commentutype")
	private String commentutype;
	@Column(column="commenttime")
	private String commenttime;
	@Column(column="dynamiID")
	private String dynamiID;
	private String commentid;
	
	public String getDynamiID() {
		return dynamiID;
	}
	public void setDynamiID(String dynamiID) {
		this.dynamiID = dynamiID;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCommentuid() {
		return commentuid;
	}
	public void setCommentuid(String commentuid) {
		this.commentuid = commentuid;
	}
	public String getCommentuname() {
		return commentuname;
	}
	public void setCommentuname(String commentuname) {
		this.commentuname = commentuname;
	}
	public String getCommentutype() {
		return commentutype;
	}
	public void setCommentutype(String commentutype) {
		this.commentutype = commentutype;
	}
	public String getCommenttime() {
		return commenttime;
	}
	/**
	 * Keeps only the text before the first space, so "12 34" becomes "12"; the argument must be
	 * non-null and contain a space, otherwise indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public void setCommenttime(String commenttime) {
		commenttime=commenttime.substring(0,commenttime.indexOf(" "));
		this.commenttime = commenttime;
	}
	public String getCommentid() {
		return commentid;
	}
	public void setCommentid(String commentid) {
		this.commentid = commentid;
	}
	
}
