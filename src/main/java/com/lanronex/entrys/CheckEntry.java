/*
 * Plain holder for one child in a notice-receiver picker. It keeps an id, a display name, a
 * picture address and whether the row is ticked, all read and written through getters and setters.
 */
package com.lanronex.entrys;

/**
 * A child that can be ticked as a notice receiver.
 */
public class CheckEntry {
	private String id;
	private String name;
	private String imageurl;
	/**
	 * Defaults to false, so a new entry starts unticked until setIschecked(true) is called.
	 */
	private boolean ischecked;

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

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public boolean isIschecked() {
		return ischecked;
	}

	public void setIschecked(boolean ischecked) {
		this.ischecked = ischecked;
	}
}
