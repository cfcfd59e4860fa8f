/*
 * Tests RecordUtil's voice clips, with ShadowMediaPlayer supplying each clip's duration. A
 * download of an uploaded clip must write it into /sdcard/MyVoiceForder/Record and post a message
 * to the handler. That message carries what and arg1 of 4, plus obj of "path,seconds,url". A
 * recording made while LocalService is stopped must post a message with what 7 on start and 11
 * once stopped. The keeping handler collects the messages on the main looper for the assertions.
 */
package com.lanronex.chatRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.activitys.ChatActivityTest;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {

	@Test
	public void downloadedClipIsSavedAndReportedWithItsLengthAndRow() throws Exception {
		TestSupport.freshService();
		// A random UUID makes the bytes unique, so matching file content proves this download
		// wrote it.
		byte[] clip = ("clip " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
		String url = TestSupport.upload("rec-test.mp3", clip);
		// every clip plays for 3.5 s
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3500, 0));
		// a recording made before has created the clips' folder (startReco)
		new File("/sdcard/MyVoiceForder/Record").mkdirs();

		final List<Message> got = new ArrayList<Message>();
		// The ",4" after the URL is part of the string RecordUtil receives; the reply carries 4
		// both as what and as arg1.
		new RecordUtil().downloadByXutil(url + ",4", keeping(got));
		TestSupport.waitUntil(() -> !got.isEmpty());

		Message msg = got.get(0);
		assertEquals(4, msg.what);
		assertEquals(4, msg.arg1);
		// obj is split on commas into path, length and source URL.
		String[] parts = ((String) msg.obj).split(",");
		File file = new File(parts[0]);
		try {
			assertEquals(new File("/sdcard/MyVoiceForder/Record"), file.getParentFile());
			// The 3500 ms duration is reported as "3", so the length is in whole seconds with the
			// fraction dropped.
			assertEquals("3", parts[1]);
			assertEquals(url, parts[2]);
			assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
		} finally {
			// Deleting in finally keeps the clip from staying in the shared folder when an
			// assertion fails.
			file.delete();
		}
	}

	@Test
	public void recordingThatCannotBeUploadedIsReported() throws Exception {
		TestSupport.freshService();
		// Stopping the service is what leaves the recording with nowhere to upload to.
		LocalService.stop();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ChatActivityTest.microphone();
		final List<Message> got = new ArrayList<Message>();
		RecordUtil recorder = new RecordUtil();
		recorder.startReco("1101", TestSupport.TEACHER_UID, "王老师", keeping(got));
		// The first message has to arrive before stopReco is called; the second follows the stop.
		TestSupport.waitUntil(() -> got.size() == 1);
		recorder.stopReco();
		TestSupport.waitUntil(() -> got.size() == 2);
		assertEquals(7, got.get(0).what);
		assertEquals(11, got.get(1).what);
		// Recorded clips are removed so the folder does not carry them into other tests.
		for (File clip : new File("/sdcard/MyVoiceForder/Record").listFiles()) {
			clip.delete();
		}
	}

	/** A handler on the main thread that keeps what it gets. */
	private static Handler keeping(final List<Message> got) {
		// Runs on the main looper so messages come in the order they were posted.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the Looper recycles the original
				// once handleMessage returns and its fields would then be cleared.
				got.add(Message.obtain(msg));
			}
		};
	}
}
