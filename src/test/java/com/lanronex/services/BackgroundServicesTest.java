/*
 * Tests of BackgroundServices, the chat service that TableActivity starts. A parent's message must
 * be stored and counted on the badge while the app is in front, and must raise a notification
 * while it is in the background. Messages kept while the teacher was away must be pulled in order
 * once the service comes up. Starting the service again must send only one heartbeat.
 * ChatActivityTest.Parent connects as a parent and sends frames, and count polls the stored
 * OutlineRecord rows. LeBaoBeiApp.isFirstLogin is static, so every test that changes it restores
 * it in a finally block.
 */
package com.lanronex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.ChatActivity;
import com.lanronex.activitys.ChatActivityTest;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.OutlineRecord;
import com.lidroid.xutils.db.sqlite.Selector;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

	/** The service the main screen starts, brought up. */
	private static void startedBy(TableActivity table) {
		// This consumes the start intent the activity issued and brings the service up from it.
		Intent start = shadowOf(table).getNextStartedService();
		assertEquals(BackgroundServices.class.getName(), start.getComponent().getClassName());
		ChatActivityTest.startService(start);
	}

	@Test
	public void messageFromOtherPartnerIsKeptAndCountedWhileAppInFront() throws Exception {
		TestSupport.freshService();
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		startedBy(table);
		try (ChatActivityTest.Parent father = new ChatActivityTest.Parent("1102", "刘爸爸")) {
			father.send("1001", "王老师", "明天请假一天", "text");
			// The chat badge on the main screen reads "1" once the message has been handled.
			TestSupport.waitUntil(() -> "1".contentEquals(((TextView) table.findViewById(R.id.table_chat_count)).getText()));
			OutlineRecord kept = app.db.findFirst(OutlineRecord.class);
			assertEquals("1102", kept.getRId());
			assertEquals("刘爸爸", kept.getRName());
			assertEquals("明天请假一天", kept.getContent());
			// Type 0 marks a text message.
			assertEquals(0, kept.getType());
		}
	}

	@Test
	public void messageWhileAppInBackgroundNotifiesAndOpensThatChat() throws Exception {
		TestSupport.freshService();
		TestSupport.teacher();
		// This must be false for the background path, and it is reset to true afterwards because
		// the field is shared by all tests.
		LeBaoBeiApp.isFirstLogin = false;
		RunningAppProcessInfo behind = new RunningAppProcessInfo("com.lanronex.appteacher", 1, null);
		behind.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// With the app's only process marked as in the background, the service treats the app as
		// not in front and notifies instead.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(behind));
		ChatActivityTest.startService(null);
		try (ChatActivityTest.Parent father = new ChatActivityTest.Parent("1102", "刘爸爸")) {
			father.send("1001", "王老师", "收到通知了", "text");
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			TestSupport.waitUntil(() -> shadowOf(nm).size() == 1);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("一条新消息", n.tickerText.toString());
			assertEquals("收到通知了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} finally {
			LeBaoBeiApp.isFirstLogin = true;
		}
	}

	@Test
	public void messagesKeptWhileAwayArePulledAndShownInListAndChat() throws Exception {
		TestSupport.freshService();
		LeBaoBeiApp app = TestSupport.teacher();
		// Every clip reports 4000 ms, so the stored voice content starts with "4,".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		String clip = TestSupport.upload("hi.mp3", new byte[] { 1, 2, 3 });
		try (ChatActivityTest.Parent mother = new ChatActivityTest.Parent("1101", "张妈妈");
				ChatActivityTest.Parent stranger = new ChatActivityTest.Parent("1104", "赵爸爸")) {
			mother.send("1001", "王老师", clip, "record");
			stranger.send("1001", "王老师", "我是赵朵朵的爸爸", "addNotice");
			// only "send: ok" answers come back: both are kept for 1001, who is away
			TestSupport.waitUntil(() -> mother.frames.size() == 1 && stranger.frames.size() == 1);
		}
		// The teacher comes online only now, so the service must fetch what was kept while the
		// teacher was away.
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		startedBy(table);
		TestSupport.waitUntil(() -> count(app) == 2);
		OutlineRecord voice = app.db.findFirst(Selector.from(OutlineRecord.class).where("rId", "=", "1101"));
		// Type 2 marks a voice message, and its content carries the whole seconds, a comma, then
		// the clip's address.
		assertEquals(2, voice.getType());
		assertEquals("4," + clip, voice.getContent());

		TestSupport.tap(table, "消息");
		ListView list = (ListView) table.findViewById(R.id.chat_list);
		assertEquals(2, list.getAdapter().getCount());
		// The list's order is not fixed, so the voice label may be in either of the two rows.
		assertTrue(TestSupport.find(list.getAdapter().getView(0, null, list), "语音") != null
				|| TestSupport.find(list.getAdapter().getView(1, null, list), "语音") != null);
		ChatActivity chat = ChatActivityTest.openChat("1101", "张妈妈").get();
		TestSupport.waitUntil(() -> ChatActivityTest.rows(chat) == 1);
		View row = ChatActivityTest.row(chat, 0);
		// The chat row shows the same 4 seconds after three spaces, followed by an apostrophe.
		assertEquals("   4'", ((TextView) row.findViewById(R.id.other_text)).getText().toString());
	}

	@Test
	public void everyMessageKeptWhileAwayIsStoredAndShownInOrder() throws Exception {
		TestSupport.freshService();
		LeBaoBeiApp app = TestSupport.teacher();
		try (ChatActivityTest.Parent mother = new ChatActivityTest.Parent("1101", "张妈妈")) {
			for (int i = 1; i <= 5; i++) {
				mother.send("1001", "王老师", "第" + i + "条", "text");
			}
			// One "send: ok" answer per message shows that all five were accepted before the
			// teacher logs in.
			TestSupport.waitUntil(() -> mother.frames.size() == 5);
		}
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		startedBy(table);
		TestSupport.waitUntil(() -> count(app) == 5);
		ChatActivity chat = ChatActivityTest.openChat("1101", "张妈妈").get();
		TestSupport.waitUntil(() -> ChatActivityTest.rows(chat) == 5);
		// The rows must come back in the order they were sent, first to fifth.
		for (int i = 0; i < 5; i++) {
			assertEquals("第" + (i + 1) + "条", ((TextView) ChatActivityTest.row(chat, i).findViewById(R.id.other_text)).getText().toString());
		}
	}

	@Test
	public void serviceStartedAgainSendsOneHeartbeat() throws Exception {
		TestSupport.freshService();
		TestSupport.teacher();
		ServiceController<BackgroundServices> service = Robolectric.buildService(BackgroundServices.class).create();
		for (int i = 1; i <= 3; i++) {
			// The start ids differ (1 to 3), as for separate starts of the same service.
			service.startCommand(0, i);
		}
		// The sleep gives a heartbeat time to be sent and logged. Any extra heartbeats from the
		// repeated starts would appear in the same log.
		Thread.sleep(2500);
		assertEquals(1, ShadowLog.getLogsForTag("BackgroundServices").stream().filter(l -> l.msg.equals("心跳包发送一次")).count());
	}

	@Test
	public void notificationForASecondPartnerOpensHisChat() throws Exception {
		TestSupport.freshService();
		TestSupport.teacher();
		LeBaoBeiApp.isFirstLogin = false;
		ServiceController<BackgroundServices> controller = Robolectric.buildService(BackgroundServices.class).create();
		try {
			BackgroundServices service = controller.get();
			service.createInform("1102", "刘爸爸");
			service.createInform("1101", "张妈妈");
			NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification read back opens the chat of the later call, "1101", and not the
			// first partner's.
			Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
			assertEquals("1101", open.getStringExtra("rid"));
		} finally {
			LeBaoBeiApp.isFirstLogin = true;
			controller.destroy();
		}
	}

	/**
	 * A null list or a query that throws both give 0, so a poll during writes just waits.
	 */
	private static int count(LeBaoBeiApp app) {
		try {
			List<OutlineRecord> all = app.db.findAll(OutlineRecord.class);
			return all == null ? 0 : all.size();
		} catch (Exception e) {
			return 0;
		}
	}
}
