/*
 * Row of the xUtils "classmate" table, keyed by uid. It holds a child's name, sex, picture address
 * and a group number, and each field is a table column with a plain getter and setter.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A child of the class (GetClassBabyByTeacher).
 */
@Table(name = "classmate")
public class Classmate {
	/**
	 * uid is the table's primary key, so two stored classmates never share one uid.
	 */
	@Id
	private String uid;
	private String babyname;
	private String sex;
	private String imageurl;
	/**
	 * Stored under the column name "_group" because group is an SQL keyword and cannot stand
	 * unquoted as a column name.
	 */
	@Column(column = "_group")
	private int group;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBabyname() {
		return babyname;
	}

	public void setBabyname(String babyname) {
		this.babyname = babyname;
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
}
