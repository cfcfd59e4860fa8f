/*
 * Row of the xUtils "friend" table for one contact of the user, keyed by uid. It holds name,
 * picture address and sex, read and written through plain getters and setters.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A contact of the user (GetUser, GetUserrelation).
 */
@Table(name = "friend")
public class Friend {
	/**
	 * Primary key, so a contact with a given uid appears at most once in the table.
	 */
	@Id
	private String uid;
	private String uname;
	private String imageurl;
	private String sex;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
