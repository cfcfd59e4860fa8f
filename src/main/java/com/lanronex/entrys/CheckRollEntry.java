/*
 * Holds one check-in or check-out entry for a Classmate, with its sign, a time-of-day string,
 * checked flags and an upload flag. Entries sort by that time through compareTo.
 */
package com.lanronex.entrys;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckRollEntry implements Comparable<CheckRollEntry> {
	private String comid;
	private String daytime;
	private int sign;// 1为签到，0为签退
	private Classmate classmate;
	private boolean checked; // 是否已签到(签退)
	private String content;
	private boolean qingjiachecked;
	/**
	 * Values for checked; CHECKIN and CHECKOUT below are the values for sign.
	 */
	public static final boolean CHECKINED = true;
	public static final boolean NOTCHECKED = false;
	public static final int CHECKIN = 1;
	public static final int CHECKOUT = 0;
	private boolean uploadCheckIn;
	public String getComid() {
		return comid;
	}

	public void setComid(String comid) {
		this.comid = comid;
	}

	public String getDaytime() {
		return daytime;
	}

	public void setDaytime(String daytime) {
		this.daytime = daytime;
	}
	/**
	 * Stamps the current device time as HH:mm:ss with no date, in the default time zone, so
	 * entries from different days compare only by clock time.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setDaytime() {
		Date date=new Date(System.currentTimeMillis());
		SimpleDateFormat sdFormat=new SimpleDateFormat("HH:mm:ss");
		this.daytime = sdFormat.format(date);
	}
	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public Classmate getClassmate() {
		return classmate;
	}

	public void setClassmate(Classmate classmate) {
		this.classmate = classmate;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isQingjiachecked() {
		return qingjiachecked;
	}

	public void setQingjiachecked(boolean qingjiachecked) {
		this.qingjiachecked = qingjiachecked;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public boolean isUploadCheckIn() {
		return uploadCheckIn;
	}

	public void setUploadCheckIn(boolean uploadCheckIn) {
		this.uploadCheckIn = uploadCheckIn;
	}

	/**
	 * Compares daytime strings lexicographically, which matches time order for zero-padded
	 * HH:mm:ss values; a null time is treated as "0", so it sorts before any time starting with a
	 * digit, and two nulls are equal.
	 */
	@Override
	public int compareTo(CheckRollEntry another) {
		String a=this.daytime;
		String b=another.daytime;
		if(a==null){
			if(b==null){
				return 0;
			}else{
				a="0";
				return a.compareTo(b);
			}			
		}else{
			if(b==null){
				b="0";
				return a.compareTo(b);
			}else{
				return a.compareTo(b);
			}
		}
		
	}
}
