/*
 * Robolectric tests of the diary detail screen as the main screen's dynamic tab opens it. They
 * drive it with taps, typed text and swipes, then check both what the screen shows and what the
 * seeded service stores. Every test starts from a freshly seeded service with the teacher logged
 * in. Static helpers find a list row by its text and swipe a row open to tap its delete item;
 * other test classes can reuse them.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: every row of the lists is laid out
public class BabyIndexItemTest {

	@Before
	public void service() throws Exception {
		// Reseeding before every test matters because the tests add and delete comments on diary
		// 7012, and a later test would otherwise see those changes.
		TestSupport.freshService();
		TestSupport.teacher();
	}

	static boolean shows(Activity activity, String text) {
		// Searching the whole decor view finds text in the list, the header and any other visible
		// part of the screen.
		return TestSupport.find(activity.getWindow().getDecorView(), text) != null;
	}

	/** The screen as the dynamic tab opens it for the newest diary (7012) after the given tap. */
	private BabyIndexItem openFromDynamicTab(Consumer<TableActivity> tap) {
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "动态");
		// The tab has finished loading once one of the seeded comments appears, so the tap below
		// finds its target views filled in.
		TestSupport.waitUntil(() -> shows(table, "陈妈妈:点赞"));
		tap.accept(table);
		// The screen under test is built from the exact intent the tap produced, so it gets the
		// extras the dynamic tab really sends.
		Intent intent = shadowOf(table).getNextStartedActivity();
		return Robolectric.buildActivity(BabyIndexItem.class, intent).setup().get();
	}

	/** The list row showing that text. */
	static View row(ListView list, String text) {
		View v = TestSupport.find(list, text);
		// The found view may be a nested TextView, so the loop climbs parents until it reaches the
		// list's direct child, the whole row; this throws if the text is absent, because find then
		// returns null.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Swipes the row left to show its menu and taps the menu's first item (delete). */
	static void swipeAndDelete(ListView list, String text) {
		View row = row(list, text);
		// The gesture starts at 80% of the list width on the row's vertical centre, then moves 100
		// and 200 pixels left over 100 ms, enough for the row to reveal its menu strip.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
		// The menu strip is taken to be the row's last child, and its first child is the delete
		// item.
		ViewGroup strip = (ViewGroup) ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
		assertEquals(View.VISIBLE, strip.getVisibility());
		strip.getChildAt(0).performClick();
		// The always-true condition still hands control to waitUntil, which runs the main thread,
		// so the delete's queued work proceeds before the caller asserts.
		TestSupport.waitUntil(() -> true);
	}

	@Test
	public void commentsOnDiaryFromReplyButton() throws Exception {
		BabyIndexItem item = openFromDynamicTab(t -> t.findViewById(R.id.dynamic_reply).performClick());
		// The reply button opens the screen with the editor already shown, and the diary's
		// existing comments load alongside it.
		TestSupport.waitUntil(() -> shows(item, "王老师回复张妈妈:谢谢家长的支持"));
		EditText edit = (EditText) item.findViewById(R.id.baobaozhuye_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		TestSupport.tap(item, "完成");
		// An empty send is refused on the client with a toast and no request.
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		edit.setText("今天表现很好");
		TestSupport.tap(item, "完成");
		TestSupport.waitUntil(() -> shows(item, "王老师:今天表现很好"));
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// After a successful send the editor hides again.
		assertEquals(View.GONE, edit.getVisibility());
		// The service's comment list for diary 7012 proves that the comment was stored and not
		// only drawn.
		assertTrue(TestSupport.call("GetBabyCommentInfoByInfoid", "infoid", "7012").contains("今天表现很好"));
	}

	@Test
	public void repliesToTheCommentTappedOnTheDynamicTab() throws Exception {
		BabyIndexItem item = openFromDynamicTab(t -> TestSupport.find(t.getWindow().getDecorView(), "刘爸爸:宝宝真乖").performClick());
		EditText edit = (EditText) item.findViewById(R.id.baobaozhuye_edit);
		// Tapping a parent's comment on the dynamic tab pre-fills the editor with a reply prefix
		// naming that parent; the text typed next is appended after it.
		TestSupport.waitUntil(() -> "回复刘爸爸:".contentEquals(edit.getText()));
		edit.append("谢谢支持");
		TestSupport.tap(item, "完成");
		TestSupport.waitUntil(() -> shows(item, "王老师回复刘爸爸:谢谢支持"));
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// The reply is stored under comment 6103, the comment that was tapped, and not as a new
		// top-level comment.
		assertTrue(TestSupport.call("GetHuitieByid", "infoid", "7012", "commentid", "6103").contains("回复刘爸爸:谢谢支持"));
	}

	@Test
	public void viewingCommentsTapToReplyAndDeleteOnlyOwnComment() throws Exception {
		BabyIndexItem item = openFromDynamicTab(t -> t.findViewById(R.id.dynamic_title).performClick());
		ListView list = (ListView) item.findViewById(R.id.baobaozhuye_comment);
		EditText edit = (EditText) item.findViewById(R.id.baobaozhuye_edit);
		TestSupport.waitUntil(() -> shows(item, "王老师:继续加油"));
		// Opening from the title shows the comments with the editor hidden until a row is tapped.
		assertEquals(View.GONE, edit.getVisibility());

		View parentsRow = row(list, "陈妈妈:点赞");
		list.performItemClick(parentsRow, list.getPositionForView(parentsRow), 0);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// Tapping a parent's row prefixes a reply to that parent, as on the dynamic tab.
		assertEquals("回复陈妈妈:", edit.getText().toString());

		swipeAndDelete(list, "陈妈妈:点赞");
		// A parent's comment cannot be deleted by the teacher: a toast refuses it and the row
		// stays.
		assertEquals("无法删除", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(item, "陈妈妈:点赞"));

		swipeAndDelete(list, "王老师:继续加油");
		// The teacher's own row disappears at once, before the success toast that the next line
		// waits for.
		assertFalse(shows(item, "王老师:继续加油"));
		TestSupport.waitUntil(() -> "评论删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.call("GetBabyCommentInfoByInfoid", "infoid", "7012").contains("继续加油"));
	}

	@Test
	public void theDialogGoesOnceEveryCommentsRepliesAreInEachUnderItsOwnComment() throws Exception {
		// A teacher reply to comment 6104 is seeded first, so two comments have replies and both
		// must be placed.
		TestSupport.call("SaveHuitiestr", "infoid", "7012", "Commentid", "6104", "content", "回复陈妈妈:谢谢", "commentuname", "王老师");
		BabyIndexItem item = openFromDynamicTab(t -> t.findViewById(R.id.dynamic_title).performClick());
		ListView list = (ListView) item.findViewById(R.id.baobaozhuye_comment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// each reply handled as it comes, one task at a time
		for (long end = System.currentTimeMillis() + 15000; dialog.isShowing() && System.currentTimeMillis() < end;) {
			// Replies arrive through background work, so the loop spins and runs a main-thread
			// task only when one is queued; it stops when the dialog closes or after 15 s.
			if (!main.isIdle()) {
				main.runOneTask();
			}
		}
		assertFalse(dialog.isShowing());
		// the header, four comments and the replies of two of them
		assertEquals(7, list.getAdapter().getCount());
		TestSupport.waitUntil(() -> shows(item, "王老师回复陈妈妈:谢谢"));
		for (String[] pair : new String[][] { { "陈妈妈:点赞", "王老师回复陈妈妈:谢谢" }, { "张妈妈:太棒了！", "王老师回复张妈妈:谢谢家长的支持" } }) {
			// Each reply's row sits directly after its own comment's row, one position later.
			assertEquals(list.getPositionForView(row(list, pair[0])) + 1, list.getPositionForView(row(list, pair[1])));
		}
	}
}
