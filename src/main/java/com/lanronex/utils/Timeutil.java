/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a short Chinese label relative to now, comparing
 * each field separately.
 */
package com.lanronex.utils;

import android.util.Log;

import java.text.SimpleDateFormat;

public class Timeutil {

	public static String parseTime(String time){
		Long curtime=System.currentTimeMillis();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sCurTime=sdf.format(curtime);
		
		Log.i("Timeutil", "sCurTime:  " + sCurTime);
		Log.i("Timeutil", "time:  "+time);
		String[] ns=sCurTime.split(" ");
		String[] nsNYR=ns[0].split("-");
		String[] nsSFM=ns[1].split(":");
		// Input without a space is returned unchanged.
		String[] s=time.split(" ");
		if(s.length>=2){
			String[] sNYR=s[0].split("-");
			String[] sSFM=s[1].split(":"); 
			int N=new Integer(nsNYR[0])-new Integer(sNYR[0]);
			int Y=new Integer(nsNYR[1])-new Integer(sNYR[1]);
			int R=new Integer(nsNYR[2])-new Integer(sNYR[2]);
			int S=new Integer(nsSFM[0])-new Integer(sSFM[0]);
			int F=new Integer(nsSFM[1])-new Integer(sSFM[1]);
			int M=new Integer(nsSFM[2])-new Integer(sSFM[2]);
			if(N>0){
				return s[0];
			}else {
				if(Y>0){
					return s[0];
				}else {
					if(R>0){
						return s[0];
					}else {
						// Fields are compared one by one, not as a single span: 10:59:50 against
						// now 11:00:10 gives S = 1, so "1小时前".
						if(S>0&&S<6){
							return S + "小时前";
						}else {
							// More than five hours earlier on the same day shows the clock time,
							// e.g. "08:30".
							if(S>5){
								return sSFM[0] + ":" + sSFM[1];
							}else {
								if(F > 0){
									return F + "分钟前";
								}else {
									if(M > 0){
										return M + "秒钟前";
									}else {
										return "刚刚";
									}
								}
							}
						}
					} 
				}
			}
		}
		return time;
	}
}
