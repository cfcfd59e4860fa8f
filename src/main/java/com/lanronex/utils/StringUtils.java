package com.lanronex.utils;

public class StringUtils {
	
	/**
	 * Deletes entity fragments instead of decoding them: "&lt;p&gt;hi" gives "hi".
	 */
	public static final String replaceHtmlChart(String s){
		return s.replaceAll("\\&lt;", "")
		.replaceAll("/p&gt;", "")
		.replaceAll("&amp;", "")
		.replaceAll("nbsp;", "")
		.replaceAll("p&gt;", "")
		.replaceAll("br&gt;", "");
		
	}
}
