/*
 * Tests ChatFragment on the main screen's chat tab. The list merges stored ChatHistory rows with
 * pending OutlineRecord rows, marks unread ones with a dot and a relative time, and sets the tab
 * badge. A row click opens ChatActivity with rid and rn extras. A swipe exposes a delete button
 * that removes the conversation and its messages. Type 4 records show as friend-request rows whose
 * dialog agrees or ignores, and the dialog is shown again after the screen is recreated. The
 * helpers build the screen and read rows through the adapter so assertions do not depend on what
 * is drawn.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.ChatActivity;
import com.lanronex.activitys.ChatActivityTest;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.OutlineRecord;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** The main screen with its friends loaded, the chat tab shown and laid out. */
	private static TableActivity chats(LeBaoBeiApp app) {
		// Friends are awaited before the tab is tapped, and 50 frames are run so the list is
		// measured and laid out for touch tests.
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.waitUntil(() -> app.getFriends().size() > 0);
		TestSupport.tap(table, "消息");
		TestSupport.runFrames(50);
		return table;
	}

	private static ListView list(TableActivity table) {
		return (ListView) table.findViewById(R.id.chat_list);
	}

	private static View row(TableActivity table, int i) {
		// Passing no convertView makes the adapter build a fresh row from its current data, even
		// if the ListView has not redrawn.
		return list(table).getAdapter().getView(i, null, list(table));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static OutlineRecord pending(String rid, String rname, String content, int type) {
		// The id is rid plus type, e.g. "11010" for a message and "11044" for a request. The
		// current time keeps the row "fresh".
		OutlineRecord r = new OutlineRecord();
		r.set_id(rid + type);
		r.setRId(rid);
		r.setRName(rname);
		r.setContent(content);
		r.setType(type);
		r.setSId(TestSupport.TEACHER_UID);
		r.setSendOrRecieve(1);
		r.setTime(System.currentTimeMillis());
		return r;
	}

	private static void history(LeBaoBeiApp app, String rid, String rname, String last, String time) throws Exception {
		// No sid is set; these rows are saved with only partner, name, last text and time.
		app.db.createTableIfNotExist(ChatHistory.class);
		ChatHistory h = new ChatHistory();
		h.setRid(rid);
		h.setRname(rname);
		h.setLastContent(last);
		h.setLastTime(time);
		app.db.save(h);
	}

	@Test
	public void conversationsAndPendingMessagesMergedWithDotAndTimeAndRowOpensChat() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		history(app, "1102", "刘爸爸", "收到", "2020-05-01 08:30:00");
		app.db.createTableIfNotExist(OutlineRecord.class);
		app.db.save(pending("1101", "张妈妈", "孩子今天好吗[微笑]", 0));
		TableActivity table = chats(app);
		// The old history with 1102 and the pending message from 1101 become two rows, the older
		// one first.
		assertEquals(2, list(table).getAdapter().getCount());
		View old = row(table, 0), fresh = row(table, 1);
		assertEquals("刘爸爸", text(old, R.id.chatlits_name));
		// An old time shows only its date part.
		assertEquals("2020-05-01", text(old, R.id.chatlist_lt));
		assertEquals(View.GONE, old.findViewById(R.id.chatlist_littlecurcle).getVisibility());
		assertEquals("张妈妈", text(fresh, R.id.chatlits_name));
		assertEquals("孩子今天好吗[微笑]", text(fresh, R.id.chatlist_lastinfo));
		// Either wording is accepted because the seconds elapsed since pending() ran vary between
		// runs.
		assertTrue(text(fresh, R.id.chatlist_lt).matches("刚刚|\\d+秒钟前"));
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.chatlist_littlecurcle).getVisibility());
		assertEquals("1", text(table.getWindow().getDecorView(), R.id.table_chat_count));

		list(table).performItemClick(fresh, 1, 0);
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1101", open.getStringExtra("rid"));
		assertEquals("张妈妈", open.getStringExtra("rn"));
	}

	@Test
	public void swipeDeleteRemovesConversationAndItsMessages() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		history(app, "1102", "刘爸爸", "收到", "2020-05-01 08:30:00");
		app.db.createTableIfNotExist(Chat.class);
		Chat said = new Chat();
		said.set_id("c1");
		said.setRId("1102");
		said.setContent("收到");
		app.db.save(said);
		TableActivity table = chats(app);
		ListView list = list(table);
		View shown = list.getChildAt(0);
		// The gesture is aimed at the middle of the first row: down at x 300, then up at x 100, a
		// 200 px leftward swipe that reveals the delete button (child 0 of the row's second
		// child).
		int y = shown.getTop() + shown.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, y, 0));
		// The SQLiteDatabase inside DbUtils is read from its "db" field so the test can hold a
		// transaction on it.
		SQLiteDatabase store = ReflectionHelpers.getField(app.db, "db");
		store.beginTransaction(); // the store is busy: the delete waits
		((ViewGroup) ((ViewGroup) shown).getChildAt(1)).getChildAt(0).performClick();
		store.endTransaction();
		// Polling until the Chat row is gone shows the background delete finished after the
		// transaction ended.
		while (app.db.findFirst(Chat.class) != null) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		// the row goes from the list only on the main thread, with its notice
		assertEquals(1, list.getAdapter().getCount());
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 0);
		assertNull(app.db.findById(ChatHistory.class, "1102"));
		assertNull(app.db.findFirst(Chat.class));
	}

	@Test
	public void agreeingFriendRequestAddsFriendTellsHimAndTurnsOnlyItsRowIntoChat() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		history(app, "1101", "张妈妈", "收到", "2020-05-01 08:30:00");
		app.db.createTableIfNotExist(OutlineRecord.class);
		// Ids m1 to m3 replace the shared "11010", so three separate unread rows are stored.
		for (int i = 1; i <= 3; i++) {
			OutlineRecord unread = pending("1101", "张妈妈", "第" + i + "条", 0);
			unread.set_id("m" + i);
			app.db.save(unread);
		}
		app.db.save(pending("1104", "赵爸爸", "我是赵朵朵的爸爸", 4));
		// The Parent stands in for 1104 and records what the screen sends him; try-with-resources
		// closes it at the end.
		try (ChatActivityTest.Parent father = new ChatActivityTest.Parent("1104", "赵爸爸")) {
			TableActivity table = chats(app);
			// Row 1 is the request, because the 1101 history row sorts first.
			View request = row(table, 1);
			assertEquals("一条验证信息", text(request, R.id.chatlits_name));
			assertEquals("赵爸爸请求加您为好友", text(request, R.id.chatlist_lastinfo));
			list(table).performItemClick(request, 1, 0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.waitUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
			// The agree notice is sent to the requester as a formatted string ending with type
			// agreeAdd.
			assertTrue(father.nextMessage().matches("sid:1001sn:王老师sc:st:.*type:agreeAdd"));
			assertTrue(TestSupport.call("GetUserrelation", "uid", "1001").contains("\"uid\":\"1104\""));
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one toast means the success was announced once.
			assertEquals(1, ShadowToast.shownToastCount());
			View chat = row(table, 1);
			assertEquals("赵爸爸", text(chat, R.id.chatlits_name));
			assertEquals("你们已经是好友了打个招呼吧", text(chat, R.id.chatlist_lastinfo));
			// the other parent's row and her unread messages stay
			assertEquals("张妈妈", text(row(table, 0), R.id.chatlits_name));
			assertEquals("第3条", text(row(table, 0), R.id.chatlist_lastinfo));
			// Four records were saved and three remain: only the request's record was consumed.
			assertEquals(3, app.db.findAll(OutlineRecord.class).size());
		}
	}

	/** The chat tab with 赵爸爸's friend request, opened. */
	private static TableActivity requestOpened(LeBaoBeiApp app) throws Exception {
		app.db.createTableIfNotExist(OutlineRecord.class);
		app.db.save(pending("1104", "赵爸爸", "我是赵朵朵的爸爸", 4));
		TableActivity table = chats(app);
		// With the request as the only pending record, it is row 0.
		list(table).performItemClick(row(table, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return table;
	}

	@Test
	public void friendRequestShownAgainAfterRotation() throws Exception {
		TableActivity table = requestOpened(TestSupport.teacher());
		table.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is found by its own wording, which is one character different from the row's
		// text.
		assertNotNull(TestSupport.find(dialog.getWindow().getDecorView(), "赵爸爸请求加你为好友"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the screen is recreated, the positive button still closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ignoringFriendRequestRemovesIt() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = requestOpened(app);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Ignoring removes the row, its history and its record, and hides the badge.
		assertEquals(0, list(table).getAdapter().getCount());
		assertNull(app.db.findById(ChatHistory.class, "1104"));
		assertNull(app.db.findFirst(OutlineRecord.class));
		assertEquals(View.GONE, table.findViewById(R.id.table_chat_count).getVisibility());
	}
}
