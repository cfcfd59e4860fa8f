/*
 * Row of the xUtils "teacher" table for one teacher of the class, keyed by uid. It holds real
 * name, sex, picture address, a group number and sid; every field except sid has a setter.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A teacher of the class (GetTeacherByT).
 */
@Table(name = "teacher")
public class Teacher {
	@Id
	private String uid;
	private String truename;
	private String sex;
	private String imageurl;
	/**
	 * Named "_group" in the table because group is an SQL keyword; this matches Classmate's
	 * column.
	 */
	@Column(column = "_group")
	private int group;
	/**
	 * Has no setter, so it gets a value only when the object is filled by reflection.
	 */
	private String sid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getSid() {
		return sid;
	}
}
