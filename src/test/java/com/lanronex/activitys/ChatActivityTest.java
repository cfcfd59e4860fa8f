/*
 * Tests the chat screen against the background service's chat socket, with parent clients that
 * speak the same length-prefixed frames from the test. A test starts the service and waits for its
 * login heartbeat, connects one or more parents, opens a chat and checks what is sent, shown and
 * stored in the local database. Other tests use stored messages or a held database transaction to
 * drive history paging and loading order. The static helpers (parent client, service start,
 * microphone, opening a chat, reading rows) are public so other test classes can share them.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.services.BackgroundServices;
import com.lidroid.xutils.db.sqlite.Selector;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/** The other side of a chat: a plain client of the chat socket (4-byte length + UTF-8 frames). */
	public static class Parent implements AutoCloseable {
		/**
		 * Filled by a daemon reader thread and drained by next(), so frames arriving at any time
		 * are kept in order.
		 */
		public final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		private final Socket socket;
		private final DataOutputStream out;
		private final String uid, name;

		public Parent(String uid, String name) throws Exception {
			this.uid = uid;
			this.name = name;
			socket = new Socket("chat.example", 8800);
			out = new DataOutputStream(socket.getOutputStream());
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			// The loop ends only by an exception, such as when close() shuts the socket; the
			// thread is a daemon so it never keeps the JVM alive.
			Thread reader = new Thread(() -> {
				try {
					while (true) {
						// Each frame is a 4-byte big-endian length followed by that many UTF-8
						// bytes.
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						frames.add(new String(frame, "UTF-8"));
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			// Logging in means sending content "login" to receiver 110, and the server's first
			// answer must be the acknowledgement.
			send("110", "服务器", "login", "");
			assertEquals("send: ok", next());
		}

		public void send(String rid, String rn, String content, String type) throws Exception {
			// For example, uid 1101 sending "hi" to 1001 with type text becomes
			// "sid:1101sn:<name>rid:1001rn:<rn>c:hitoken:type:text".
			byte[] data = ("sid:" + uid + "sn:" + name + "rid:" + rid + "rn:" + rn + "c:" + content + "token:type:" + type).getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		/** The next frame other than "send: ok" answers. */
		public String nextMessage() throws Exception {
			String frame;
			// Every send earns an acknowledgement frame, so these are skipped to reach real
			// deliveries.
			do {
				frame = next();
			} while ("send: ok".equals(frame));
			return frame;
		}

		/** Waits for the next frame while the app's main thread runs. */
		private String next() throws Exception {
			// Busy-waiting here would starve the app; waitUntil keeps the main thread running
			// until the reader has queued a frame.
			TestSupport.waitUntil(() -> frames.peek() != null);
			return frames.poll();
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	/** The background service as the main screen starts it (intent), up once its login heartbeat was answered. */
	public static void startService(Intent start) {
		// startCommand with a null intent when tests pass null, as the main screen would start the
		// service.
		Robolectric.buildService(BackgroundServices.class, start).create().startCommand(0, 1);
		// The service logs this line once the server has answered its login, so messages sent
		// after this point can be routed.
		TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("BackgroundServices").stream()
				.anyMatch(l -> l.msg.equals("登陆成功，或心跳连接正常")));
	}

	/** A microphone: 2048 bytes of 8 kHz 16-bit mono take 128 ms. */
	public static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Sleeping makes recording length follow wall time, and returning the full
					// size fills every buffer.
					Thread.sleep(128);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	public static ActivityController<ChatActivity> openChat(String rid, String rn) {
		Intent intent = new Intent().putExtra("rid", rid).putExtra("rn", rn);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** The row the chat list shows at position i. */
	public static View row(Activity chat, int i) {
		ListView list = (ListView) chat.findViewById(R.id.chat_contentlist);
		// The adapter builds a fresh row view, so rows can be read even when off screen.
		return list.getAdapter().getView(i, null, list);
	}

	public static int rows(Activity chat) {
		return ((ListView) chat.findViewById(R.id.chat_contentlist)).getAdapter().getCount();
	}

	private LeBaoBeiApp app;

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Before
	public void teacher() throws Exception {
		app = TestSupport.teacher();
		// Every media source reports 3000 ms, which the voice tests rely on for the shown length
		// and play time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void leave() {
		// The flag is static, so a chat left open by one test must not carry into the next.
		ChatActivity.isTopActivity = false;
	}

	@Test
	public void textIsSentShownAfterOkAndAnswerWithFaceShownAtOnce() throws Exception {
		startService(null);
		try (Parent mother = new Parent("1101", "张妈妈")) {
			ActivityController<ChatActivity> controller = openChat("1101", "张妈妈");
			ChatActivity chat = controller.get();
			((EditText) chat.findViewById(R.id.chat_edit_edittext)).setText("明天带水壶");
			TestSupport.tap(chat, "发送");
			// The parent receives the sender's id and name, the content and a send time; the
			// screen adds the row only after the server acknowledges.
			assertTrue(mother.nextMessage().matches("sid:1001sn:王老师sc:明天带水壶st:.*type:text"));
			TestSupport.waitUntil(() -> rows(chat) == 1);
			assertNotNull(TestSupport.find(row(chat, 0), "明天带水壶"));

			mother.send("1001", "王老师", "好的[大笑]", "text");
			TestSupport.waitUntil(() -> rows(chat) == 2);
			CharSequence shown = ((TextView) row(chat, 1).findViewById(R.id.other_text)).getText();
			assertEquals("好的[大笑]", shown.toString());
			// The bracketed face code stays in the text but is drawn as one image span.
			assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

			controller.pause().stop().destroy();
			// Closing the chat saves a history entry keyed by the partner's id, holding the last
			// message and the partner's name.
			ChatHistory history = app.db.findById(ChatHistory.class, "1101");
			assertEquals("好的[大笑]", history.getLastContent());
			assertEquals("张妈妈", history.getRname());
		}
	}

	@Test
	public void openChatStaysAndShowsOnlyItsPartnerWhenAnotherParentWrites() throws Exception {
		startService(null);
		try (Parent mother = new Parent("1101", "张妈妈"); Parent father = new Parent("1102", "刘爸爸")) {
			ChatActivity chat = openChat("1101", "张妈妈").get();
			father.send("1001", "王老师", "明天请假一天", "text");
			TestSupport.waitUntil(() -> {
				try {
					// A message from another parent is stored as an offline record for that sender
					// rather than shown.
					return app.db.findFirst(Selector.from(OutlineRecord.class).where("rId", "=", "1102")) != null;
				} catch (Exception e) {
					return false;
				}
			});
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(chat.isFinishing());
			// The open chat neither closes nor shows the other parent's message.
			assertEquals(0, rows(chat));
			mother.send("1001", "王老师", "好的", "text");
			TestSupport.waitUntil(() -> rows(chat) == 1);
			assertNotNull(TestSupport.find(row(chat, 0), "好的"));
		}
	}

	@Test
	@Config(instrumentedPackages = "com.lanronex.utils") // its clock stands: messages taken together share one millisecond
	public void twoMessagesSentBackToBackAreBothStored() throws Exception {
		startService(null);
		try (Parent mother = new Parent("1101", "张妈妈")) {
			ChatActivity chat = openChat("1101", "张妈妈").get();
			// Two messages sent back to back arrive together, and with the clock held they carry
			// the same millisecond; both must still be stored as separate rows.
			mother.send("1001", "王老师", "http://oa.school.example/Images/b2001.png", "image");
			mother.send("1001", "王老师", "http://oa.school.example/Images/v.mp3", "record");
			TestSupport.waitUntil(() -> rows(chat) == 2);
			TestSupport.waitUntil(() -> {
				try {
					return app.db.count(Selector.from(Chat.class).where("rId", "=", "1101")) == 2;
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@Test
	public void sendRefusedWithToastWhileNotConnected() {
		ChatActivity chat = openChat("1101", "张妈妈").get();
		((EditText) chat.findViewById(R.id.chat_edit_edittext)).setText("在吗");
		// These connection flags are static, so each test sets and restores them itself.
		LeBaoBeiApp.isConnet = false;
		TestSupport.tap(chat, "发送");
		assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		LeBaoBeiApp.isConnet = true;
		LeBaoBeiApp.isOutSercive = true;
		((EditText) chat.findViewById(R.id.chat_edit_edittext)).setText("在吗");
		TestSupport.tap(chat, "发送");
		assertEquals("与服务器连接失败", ShadowToast.getTextOfLatestToast());
		LeBaoBeiApp.isOutSercive = false;
		// Neither refused send added a row.
		assertEquals(0, rows(chat));
	}

	@Test
	public void pictureFromAlbumIsUploadedSentShownAndOpens() throws Exception {
		File picture = new File(app.getFilesDir(), "sandpit.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// the gallery's provider, as the album app answers for the picture the user picked
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			// Any query answers one row whose DATA column is the picture's path, which is how the
			// screen resolves the picked URI to a file.
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				cursor.addRow(new Object[] { picture.getAbsolutePath() });
				return cursor;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		startService(null);
		try (Parent mother = new Parent("1101", "张妈妈")) {
			ChatActivity chat = openChat("1101", "张妈妈").get();
			TestSupport.tap(chat, "附件");
			TestSupport.tap(chat, "相册");
			// The attachment then album taps start a GET_CONTENT pick for a result; the test
			// answers it as the gallery would.
			Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			String got = mother.nextMessage();
			assertTrue(got, got.matches("sid:1001sn:王老师sc:http://oa\\.school\\.example/Images/.*sandpit\\.pngst:.*type:image"));
			TestSupport.waitUntil(() -> rows(chat) == 1);
			assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
			row(chat, 0).findViewById(R.id.send_chat_image).performClick();
			Intent open = shadowOf(chat).getNextStartedActivity();
			assertEquals(ChatImage.class.getName(), open.getComponent().getClassName());
			// The uploaded URL sits between the "sc:" and "st:" markers of the received frame.
			String url = got.substring(got.indexOf("sc:") + 3, got.indexOf("st:"));
			// The image viewer gets the local path and the uploaded URL, joined by a comma.
			assertEquals(picture.getAbsolutePath() + "," + url, open.getStringExtra("path"));
		}
	}

	@Test
	public void voiceHeldRecordedUploadedSentShownWithSecondsAndPlayed() throws Exception {
		microphone();
		startService(null);
		try (Parent mother = new Parent("1101", "张妈妈")) {
			ChatActivity chat = openChat("1101", "张妈妈").get();
			TestSupport.tap(chat, "语音");
			View record = TestSupport.find(chat.getWindow().getDecorView(), "按住说话");
			// A long press starts recording, announced by a toast.
			record.performLongClick();
			TestSupport.waitUntil(() -> "录音开始".equals(ShadowToast.getTextOfLatestToast()));
			// Half a second lets the fake microphone deliver about four 128 ms reads before the
			// release.
			Thread.sleep(500);
			// Lifting the finger ends recording, which uploads the clip and sends its URL.
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			String got = mother.nextMessage();
			assertTrue(got, got.matches("sid:1001sn:王老师sc:http://oa\\.school\\.example/Images/.*\\.mp3st:.*type:record"));
			TestSupport.waitUntil(() -> rows(chat) == 1);
			TextView seconds = (TextView) row(chat, 0).findViewById(R.id.send_chat_text);
			// The shown seconds match the 3000 ms every media player reports.
			assertEquals("3'  ", seconds.getText().toString());

			seconds.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// A sent voice row animates the drawable at index 2, on the right; playback start is
			// handled on the main thread, hence the idle before.
			AnimationDrawable playing = (AnimationDrawable) seconds.getCompoundDrawables()[2];
			assertTrue(playing.isRunning());
			// Advancing 3100 ms passes the 3000 ms clip length, so playback completes and the
			// animation stops.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
			assertFalse(playing.isRunning());
			// the clip RecordUtil kept: its upload name is the local file's
			new File("/sdcard/MyVoiceForder/Record/" + got.substring(got.lastIndexOf('/') + 1, got.indexOf(".mp3st:")) + ".aac").delete();
		}
	}

	@Test
	public void historyIsPagedByPullingDown() throws Exception {
		app.db.createTableIfNotExist(Chat.class);
		for (int i = 1; i <= 25; i++) {
			Chat c = new Chat();
			c.set_id("m" + i);
			c.setRId("1101");
			c.setRName("张妈妈");
			c.setContent("第" + i + "条");
			// Times rise by one second per message, so message 25 is the newest.
			c.setTime(1700000000000L + i * 1000L);
			c.setSendOrRecieve(1);
			app.db.save(c);
		}
		ChatActivity chat = openChat("1101", "张妈妈").get();
		// The first page holds the newest 10 (16 to 25) in time order; each pull adds the 10
		// before, and the last pull only the 5 left.
		TestSupport.waitUntil(() -> rows(chat) == 10);
		assertNotNull(TestSupport.find(row(chat, 0), "第16条"));
		assertNotNull(TestSupport.find(row(chat, 9), "第25条"));
		pullDown(chat, null);
		TestSupport.waitUntil(() -> rows(chat) == 20);
		assertNotNull(TestSupport.find(row(chat, 0), "第6条"));
		pullDown(chat, null);
		TestSupport.waitUntil(() -> rows(chat) == 25);
		assertNotNull(TestSupport.find(row(chat, 0), "第1条"));
	}

	@Test
	public void historyReachesTheListOnTheMainThreadAndNotAfterLeaving() throws Exception {
		kept("早", 0);
		// Nothing is shown while the store is busy; history reaches the list only once the main
		// thread runs.
		ActivityController<ChatActivity> open = openWhileStoreBusy(false);
		assertEquals(0, rows(open.get()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(open.get()));
		open.pause().stop().destroy();
		// With the chat destroyed before its history read finishes, idling the main thread must
		// not throw.
		openWhileStoreBusy(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void voiceStillPlayingWhenTheScreenPausedPlaysAgain() throws Exception {
		// Type 2 with a length and path makes a received voice row; its animation is the left
		// drawable, index 0.
		kept("3,/sdcard/v1.aac", 2);
		ActivityController<ChatActivity> open = openChat("1101", "张妈妈");
		TestSupport.waitUntil(() -> rows(open.get()) == 1);
		for (int i = 0; i < 2; i++) {
			TextView seconds = (TextView) row(open.get(), 0).findViewById(R.id.other_text);
			seconds.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(((AnimationDrawable) seconds.getCompoundDrawables()[0]).isRunning());
			// Pausing stops playback; the next loop pass checks a tap plays it again after
			// resuming.
			open.pause().resume();
		}
	}

	/** A message from 张妈妈 kept from before. */
	private void kept(String content, int type) throws Exception {
		app.db.createTableIfNotExist(Chat.class);
		Chat c = new Chat();
		// The content doubles as the id, so distinct contents give distinct rows.
		c.set_id(content);
		c.setRId("1101");
		c.setContent(content);
		c.setType(type);
		c.setSendOrRecieve(1);
		app.db.save(c);
	}

	/** Opens 张妈妈's chat (and leaves it at once) while the store is busy, then waits till its history is read. */
	private ActivityController<ChatActivity> openWhileStoreBusy(boolean leave) throws Exception {
		// The database object is read by reflection so the test can hold a transaction on it.
		SQLiteDatabase store = ReflectionHelpers.getField(app.db, "db");
		// The open transaction keeps the chat's history read waiting until it ends.
		store.beginTransaction();
		ActivityController<ChatActivity> open = openChat("1101", "张妈妈");
		if (leave) {
			open.pause().stop().destroy();
		}
		store.endTransaction();
		// The half-second sleep gives the released read time to finish before the caller checks
		// the list.
		Thread.sleep(500);
		return open;
	}

	@Test
	public void leavingWhileOlderHistoryLoadsEndsQuietly() throws Exception {
		// Eleven messages fill the first page of 10 and leave one older for the pull to load.
		for (int i = 1; i <= 11; i++) {
			kept("第" + i + "条", 0);
		}
		ActivityController<ChatActivity> open = openChat("1101", "张妈妈");
		TestSupport.waitUntil(() -> rows(open.get()) == 10);
		pullDown(open.get(), open);
	}

	/** Pulls the list down (and leaves the chat at once, if leaving). */
	private static void pullDown(Activity chat, ActivityController<ChatActivity> leaving) {
		// the user first scrolls the list to its top
		((ListView) chat.findViewById(R.id.chat_contentlist)).setSelection(0);
		// Running frames lets the list settle at its top before the pull begins.
		TestSupport.runFrames(100);
		View frame = chat.findViewById(R.id.chat_refreshtextframelayout);
		long t = SystemClock.uptimeMillis();
		// The pull starts near the top of the refresh frame and moves down in 40-pixel steps to
		// 600, then releases there.
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 600; y += 40) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		// Destroying the chat right after release leaves the older-history load to finish with no
		// screen.
		if (leaving != null) {
			leaving.pause().stop().destroy();
		}
		// The remaining frames let the refresh run and end, so failures after leaving surface
		// within the test.
		TestSupport.runFrames(3000);
	}

}
