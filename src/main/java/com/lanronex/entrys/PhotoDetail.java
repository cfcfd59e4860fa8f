/*
 * Serializable holder of one album picture's address and its nid, so it can be passed as an Intent
 * extra; it offers only getters.
 */
package com.lanronex.entrys;

import java.io.Serializable;

/**
 * One picture of an album; nid is the id its comments hang on.
 */
public class PhotoDetail implements Serializable {
	/**
	 * A fixed value, so serialized copies stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String photourl;
	private String nid;

	public String getPhotourl() {
		return photourl;
	}

	public String getNid() {
		return nid;
	}
}
