/*
 * Turns one pushed chat string into an OutlineRecord for an incoming message. The string is
 * expected to start with "sid:" and carry "sn:", "sc:", "st:" and "type:" markers in that order,
 * with the type last. Each field is read as the text between one marker and the next. The type
 * word picks a numeric type, and voice records get their duration put in front of the content.
 */
package com.lanronex.utils;

import com.lanronex.entrys.OutlineRecord;

/**
 * 聊天实体类工具类
 * 
 */
public class ChatUtils {
	/** the last key given, so that messages parsed within one millisecond get keys of their own */
	private static long lastId;

	/**
	 * 将接收到的push 消息转化为实体类
	 * 
	 * @param recieve
	 *            接收到的消息
	 * @param sid
	 *            发送方id
	 * @return
	 */
	public static OutlineRecord ParseRecieveMessage(String recieve, String sid) {
		OutlineRecord outline = new OutlineRecord();
		// Without "sid:" the method returns null, so callers must check for null before using the
		// result.
		if (recieve.indexOf("sid:") == -1) {
			outline = null;
		} else {
			// Two messages parsed at the same millisecond 1000 get keys 1000 and 1001, and a third
			// gets 1002 even if the clock still reads 1000.
			lastId = Math.max(System.currentTimeMillis(), lastId + 1);
			outline.set_id(String.valueOf(lastId));
			// Index 4 skips the four characters of "sid:", so this relies on the string starting
			// with that marker.
			outline.setRId(recieve.substring(4, recieve.indexOf("sn:")));
			outline.setRName(recieve.substring(recieve.indexOf("sn:") + 3,
					recieve.indexOf("sc:")));
			// The text between "st:" and "type:" is never read, and the time is set from the local
			// clock instead.
			outline.setContent(recieve.substring(recieve.indexOf("sc:") + 3,
					recieve.indexOf("st:")));
			outline.setTime(System.currentTimeMillis());
			// Everything after "type:" up to the end is taken. Any trailing character makes no
			// branch below match, which leaves the type at its default.
			String type = recieve.substring(recieve.indexOf("type:") + 5);
			outline.setSId(sid);
			outline.setSendOrRecieve(1);
			outline.setFlag(0);
			if (type.equals("text")) {
				outline.setType(0);
			}
			if (type.equals("record")) {
				outline.setType(2);
				// A record whose duration comes back as 12 ends up with content "12," followed by
				// the original content.
				int d=PushUtil.getDuration(outline.getContent());
				outline.setContent(d+","+outline.getContent());
			}
			if (type.equals("image")) {
				outline.setType(1);
			}
			if (type.equals("notice")) {
				outline.setType(3);
			}
			if (type.equals("addNotice")) {
				outline.setType(4);
			}
			if (type.equals("agreeAdd")) {
				outline.setType(5);
			}
		}
		return outline;
	}
}
