/*
 * Tests the contacts screen: the friend list from the service or from what the app already holds,
 * opening chats from rows and search results, pull-to-refresh, swipe-to-delete with its
 * confirmation, and the add-friend popup. The service and teacher set-up run before each test.
 * Gestures are synthetic motion events sent to the list or its refresh layout, and each started
 * chat is checked through the intent Robolectric records.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.Friend;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	private LeBaoBeiApp app;

	@Before
	public void teacher() throws Exception {
		TestSupport.freshService();
		app = TestSupport.teacher();
	}

	private ContactsActivity open() {
		return Robolectric.buildActivity(ContactsActivity.class, new Intent(app, ContactsActivity.class)).setup().get();
	}

	private static boolean shows(ContactsActivity screen, String text) {
		// Searches the screen's whole window for a view showing that text.
		return TestSupport.find(screen.getWindow().getDecorView(), text) != null;
	}

	private static void assertChatWith(ContactsActivity screen, String rid, String name) {
		// Reads the next intent the screen started; each call consumes one, so it checks the chat
		// opened by the latest tap.
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(rid, chat.getStringExtra("rid"));
		assertEquals(name, chat.getStringExtra("rn"));
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart and a lift at 220 ms make a quicker gesture than the news
			// list's drag, moving along both axes.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void friendsFromServiceOpenChatsSearchAndPullToRefresh() throws Exception {
		ContactsActivity screen = open();
		TestSupport.waitUntil(() -> shows(screen, "小镇的朋友(4)") && shows(screen, "陈妈妈"));
		ListView list = (ListView) screen.findViewById(R.id.contacts_list);
		// Position 2 is the second friend, since row 0 is the header.
		shadowOf(list).performItemClick(2); // row 0 is the header; 李老师, 张妈妈, ...
		assertChatWith(screen, "1101", "张妈妈");

		EditText search = (EditText) screen.findViewById(R.id.me_contacts_search);
		search.performClick();
		search.setText("妈妈");
		// Pending main-thread work runs so the typed text filters the list before the results are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView results = (ListView) screen.findViewById(R.id.searchResultlistview);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.search_bg).getVisibility());
		// Two friends match the typed text.
		assertEquals(2, results.getAdapter().getCount());
		shadowOf(results).performItemClick(1);
		assertChatWith(screen, "1103", "陈妈妈");
		TestSupport.tap(screen, "取消");
		assertEquals(View.GONE, screen.findViewById(R.id.search_bg).getVisibility());

		// A fifth relation is added on the service directly, so only a refresh can show it.
		TestSupport.call("AddUserrelation", "uid", "1001", "rid", "1104");
		View ptr = screen.findViewById(R.id.contacts_ptrlayout);
		// Dragged down by the layout's full height, starting 20 px from its top.
		drag(ptr, ptr.getWidth() / 2f, 20, ptr.getWidth() / 2f, 20 + ptr.getHeight());
		TestSupport.waitWithClock(() -> shows(screen, "小镇的朋友(5)"));
		// The header plus five friends.
		assertEquals(6, list.getAdapter().getCount());
	}

	/** Swipes the list's row at that position (the header is row 0), taps its menu and "果断删除". */
	private static AlertDialog swipeDelete(ContactsActivity screen, int position, String name) {
		ListView list = (ListView) screen.findViewById(R.id.contacts_list);
		// The child index is the position minus the first visible one.
		ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// Swiping from 90% to 10% of the width at the row's middle opens its menu.
		drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.1f, y);
		shadowOf(Looper.getMainLooper()).idle();
		// The row's second child holds the menu, and its first child is the delete entry tapped
		// here.
		View menu = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertTrue(menu.isShown());
		menu.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation names the friend, and pressing its positive button deletes them.
		assertEquals("确认删除" + name, shadowOf(dialog).getMessage().toString());
		assertEquals("果断删除", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void swipeDeleteRemovesTheFriendAndItsChatHistory() throws Exception {
		TableActivity table = Robolectric.buildActivity(TableActivity.class, new Intent(app, TableActivity.class)).setup().get();
		// The main screen stores the four friends in the application first, so the contacts screen
		// shows them without waiting.
		TestSupport.waitUntil(() -> app.getFriends().size() == 4);
		ChatHistory history = new ChatHistory();
		history.setRid("1102");
		history.setRname("刘爸爸");
		history.setLastContent("你好");
		// A chat history for the friend about to be deleted, keyed by that friend's id.
		app.db.save(history);

		ContactsActivity screen = open();
		// the application's list shows at once
		assertTrue(shows(screen, "刘爸爸"));
		// Row 3 is the third friend after the header, id 1102.
		AlertDialog dialog = swipeDelete(screen, 3, "刘爸爸");
		TestSupport.waitUntil(() -> "成功移除好友".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shows(screen, "刘爸爸"));
		assertFalse(dialog.isShowing());
		// Both the friend and their chat history leave the local database, while other friends
		// stay.
		assertNull(app.db.findById(Friend.class, "1102"));
		assertNull(app.db.findById(ChatHistory.class, "1102"));
		assertNotNull(app.db.findById(Friend.class, "1101"));
		// The service's relation list loses only that friend.
		String left = TestSupport.call("GetUserrelation", "uid", "1001");
		assertFalse(left, left.contains("1102"));
		assertTrue(left, left.contains("1101"));
		table.finish();
	}

	@Test
	public void deleteWithoutTheServiceKeepsTheFriend() throws Exception {
		ContactsActivity screen = open();
		TestSupport.waitUntil(() -> shows(screen, "小镇的朋友(4)"));
		// The finally block restarts the service even if an assertion fails, so the stopped
		// service does not outlast this test.
		LocalService.stop();
		try {
			// Row 1 is the first friend.
			swipeDelete(screen, 1, "李老师");
			TestSupport.waitUntil(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
			// A failed delete keeps the row.
			assertTrue(shows(screen, "李老师"));
		} finally {
			TestSupport.freshService();
		}
	}

	@Test
	public void titleImageTogglesTheAddFriendPopup() throws Exception {
		ContactsActivity screen = open();
		View image = screen.findViewById(R.id.imagedone);
		image.performClick();
		// The popup is the last one the application showed, and each tap on the title image
		// toggles it.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		image.performClick();
		assertFalse(popup.isShowing());
		image.performClick();
		assertTrue(popup.isShowing());
		View add = TestSupport.find(popup.getContentView(), "添加好友");
		// Choosing add-friend opens that screen and closes the popup.
		add.performClick();
		assertEquals(AddFriendActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(popup.isShowing());
	}
}
