/*
 * Read-only row of the xUtils "photo" table for one class album: id, title, who added it and when.
 * It has no setters, so its fields are set by reflection.
 */
package com.lanronex.entrys;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A photo album of the class.
 */
@Table(name = "photo")
public class Photo {
	@Id
	private String id;
	private String title;
	private String addman;
	private String addtime;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAddman() {
		return addman;
	}

	public String getAddtime() {
		return addtime;
	}
}
