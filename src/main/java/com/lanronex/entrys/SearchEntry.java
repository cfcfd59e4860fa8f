/*
 * One contact search result row with an id, a display name and a picture address, through plain
 * getters and setters. The picture field is named imgurl here, not imageurl as in the other
 * entries.
 */
package com.lanronex.entrys;

/**
 * One row of the contact search result.
 */
public class SearchEntry {
	private String id;
	private String name;
	private String imgurl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
}
