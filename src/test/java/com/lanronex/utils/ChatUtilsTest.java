/*
 * Tests for ChatUtils.ParseRecieveMessage and Timeutil.parseTime. parse builds a received frame in
 * which each field starts at its marker (sid, sn, sc, st, type), so the parser has to cut the text
 * between markers. Voice clips get their length in whole seconds from the media player. Times in
 * the past show as a date, and times around now show as "刚刚".
 */
package com.lanronex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lanronex.entrys.OutlineRecord;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

	private static OutlineRecord parse(String content, String type) {
		// The second argument, "1001", is the receiving user and becomes the record's SId.
		return ChatUtils.ParseRecieveMessage("sid:1101sn:张妈妈sc:" + content + "st:2026-01-02 08:00:00type:" + type, "1001");
	}

	@Test
	public void receivedMessagesAreCutAtTheirMarkers() {
		OutlineRecord text = parse("好的[大笑]", "text");
		assertEquals("1101", text.getRId());
		assertEquals("张妈妈", text.getRName());
		assertEquals("好的[大笑]", text.getContent());
		assertEquals("1001", text.getSId());
		// A value of 1 marks a received message.
		assertEquals(1, text.getSendOrRecieve());
		assertEquals(0, text.getType());
		assertEquals(1, parse("http://oa.school.example/Images/a.png", "image").getType());
		// The type names map to numbers: text 0, image 1, record 2, addNotice 4 and agreeAdd 5.
		assertEquals(4, parse("", "addNotice").getType());
		assertEquals(5, parse("", "agreeAdd").getType());
		// A frame without the markers, such as a send acknowledgement, parses to null.
		assertNull(ChatUtils.ParseRecieveMessage("send: ok", "1001"));
	}

	@Test
	public void voiceGetsItsSecondsInFront() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5999, 0));
		OutlineRecord voice = parse("http://oa.school.example/Images/v.mp3", "record");
		assertEquals(2, voice.getType());
		// 5999 ms gives "5", so the seconds are cut off, not rounded.
		assertEquals("5,http://oa.school.example/Images/v.mp3", voice.getContent());
	}

	@Test
	public void timesShowAsDateOrJustNow() {
		assertEquals("2020-05-01", Timeutil.parseTime("2020-05-01 08:30:00"));
		// A string that is not a full timestamp is returned unchanged.
		assertEquals("昨天", Timeutil.parseTime("昨天"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Either answer is accepted, because a second boundary may pass between formatting the
		// time and parsing it.
		assertTrue(Timeutil.parseTime(format.format(new Date())).matches("刚刚|1秒钟前"));
		String today = format.format(new Date()).substring(0, 10);
		// a time later today counts as just now
		assertEquals("刚刚", Timeutil.parseTime(today + " 23:59:59"));
	}
}
