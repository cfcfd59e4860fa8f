/*
 * Row of the xUtils "logininfo" table holding the logged-in user: the uid, classid and comid, the
 * user and class names, picture and sex. Apart from the picture, fields have no setters and are
 * filled by reflection, as TestSupport does when it parses CheckLogin's reply with Gson and stores
 * it with db.save.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The logged-in user as CheckLogin returns it.
 */
@Table(name = "logininfo")
public class LoginInfo {
	@Id
	private String uid;
	private String uname;
	private String classid;
	private String comid;
	private String imageurl;
	private String sex;
	private String classname;
	private String comName;

	public String getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getClassid() {
		return classid;
	}

	public String getComid() {
		return comid;
	}

	public String getImageurl() {
		return imageurl;
	}

	/**
	 * The only setter, so the picture address can change after login while the other fields stay
	 * as loaded.
	 */
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getSex() {
		return sex;
	}

	public String getClassname() {
		return classname;
	}

	public String getComName() {
		return comName;
	}
}
