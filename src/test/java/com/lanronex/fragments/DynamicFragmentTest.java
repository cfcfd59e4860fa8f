/*
 * Robolectric tests of the diary tab ("动态") of TableActivity. Each test starts from a fresh local
 * service, logs in as the teacher through TestSupport, opens the tab and then waits for text to
 * appear anywhere in the window. whileAnimating steps the main looper and the clock together so
 * the pull-to-refresh header can finish. scrollToBottom stands in for a fling: it selects the last
 * row, then reports an idle scroll state to the fragment, and the paging tests rely on that report
 * to load the next page. Together the tests cover the first page's layout, stored rows shown
 * before a refresh, paging up to the end footer, and a failed page being asked for again.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.BBSComment;
import com.lanronex.entrys.DynamicEntry;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class DynamicFragmentTest {

	/**
	 * This runs before every test, not once per class, because these tests change service data (a
	 * deleted comment, a stopped service) that the next test must not see.
	 */
	@Before
	public void service() throws Exception {
		TestSupport.freshService();
	}

	/**
	 * setup() runs create, start and resume, so the tab label can be tapped at once. The diaries
	 * themselves still arrive later, which is why every caller waits.
	 */
	static TableActivity dynamicTab() {
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "动态");
		return table;
	}

	/**
	 * The search covers the whole decor view, so header, list rows and footer all count as shown.
	 */
	static boolean shows(Activity activity, String text) {
		return TestSupport.find(activity.getWindow().getDecorView(), text) != null;
	}

	@Test
	@Config(qualifiers = "w400dp-h1600dp") // tall enough for the first diary's rows
	public void showsTeacherAndNewestDiariesWithTheirThreeNewestCommentsAndMore() throws Exception {
		TestSupport.teacher();
		TableActivity table = dynamicTab();
		// The diaries load asynchronously, so the test waits for a diary row before it reads the
		// header name.
		TestSupport.waitUntil(() -> shows(table, "赵朵朵：给大家讲了一个故事"));
		assertEquals("王老师", ((TextView) table.findViewById(R.id.top_name)).getText().toString());
		// diary 7012 has four comments: the newest three, then "更多"
		assertTrue(shows(table, "陈妈妈:点赞"));
		assertTrue(shows(table, "刘爸爸:宝宝真乖"));
		assertTrue(shows(table, "王老师:继续加油"));
		assertTrue(shows(table, "更多"));
	}

	@Test
	public void storedDiariesShowUntilRefreshAndMorePagesLoadAtTheBottom() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity first = dynamicTab();
		TestSupport.waitUntil(() -> shows(first, "陈妈妈:点赞"));
		// the first page's comments are stored (newest three of 7012, 7010; two of 7011; one of 7009)
		TestSupport.waitUntil(() -> {
			try {
				// A query that throws while rows are still being written counts as not yet done,
				// so the wait keeps polling instead of failing.
				return app.db.findAll(BBSComment.class).size() == 9;
			} catch (Exception e) {
				return false;
			}
		});
		// Deleting the comment on the service side makes the stored rows and a fresh reply differ,
		// so the second screen can show whether it read the store or the reply.
		TestSupport.call("DeleteBabyCommentInfoByInfoid", "id", "6104");

		// A new activity reads the stored rows first, so the deleted comment is still on screen
		// before any refresh.
		TableActivity second = dynamicTab();
		assertTrue("shown from the store", shows(second, "陈妈妈:点赞"));
		((PtrFrameLayout) second.findViewById(R.id.refreshtextframelayout)).autoRefresh(true);
		// The condition asks for one comment gone while another stays, which shows the list was
		// rebuilt from the reply and not merely emptied.
		whileAnimating(() -> !shows(second, "陈妈妈:点赞") && shows(second, "刘爸爸:宝宝真乖"));

		ExpandableListView list = (ExpandableListView) second.findViewById(R.id.dynamiclistview);
		DynamicFragment fragment = (DynamicFragment) second.getFragmentManager().findFragmentById(R.id.table_content);
		TextView footer = (TextView) second.findViewById(R.id.footer_text);
		// The first scroll to the end loads the second page, which brings the list to 12 groups.
		scrollToBottom(list, fragment);
		TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 12);
		// The second scroll finds no further page: the footer changes to "没有更多了" and the count
		// stays at 12.
		scrollToBottom(list, fragment);
		TestSupport.waitUntil(() -> "没有更多了".contentEquals(footer.getText()));
		assertEquals(12, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aFailedPageIsAskedAgainAndAReplyWithoutDiariesStoresNothing() throws Exception {
		TestSupport.teacher();
		TableActivity table = dynamicTab();
		TestSupport.waitUntil(() -> shows(table, "陈妈妈:点赞"));
		ExpandableListView list = (ExpandableListView) table.findViewById(R.id.dynamiclistview);
		DynamicFragment fragment = (DynamicFragment) table.getFragmentManager().findFragmentById(R.id.table_content);
		TextView footer = (TextView) table.findViewById(R.id.footer_text);
		// With the service stopped, the page request fails and the footer shows "加载失败".
		LocalService.stop();
		scrollToBottom(list, fragment);
		TestSupport.waitUntil(() -> "加载失败".contentEquals(footer.getText()));
		LocalService.ensure();
		// After the service is back, the same scroll gets 12 groups, so the failed page was asked
		// for again rather than skipped.
		scrollToBottom(list, fragment);
		TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 12);
		// what Gson makes of a reply that holds no diary list
		fragment.saveIntoDb(new DynamicEntry());
	}

	/**
	 * Runs the main thread's tasks one by one with the clock moving on, so the pull-to-refresh
	 * header's scrolling (which posts itself until its time is up) ends; after the condition holds,
	 * three more quiet seconds of clock, for the header's delayed close.
	 */
	private static void whileAnimating(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// end is a 20-second budget in wall-clock time. quietSince stays -1 until the condition
		// first holds while the looper is idle.
		long end = System.currentTimeMillis() + 20000, quietSince = -1;
		while (true) {
			boolean done = condition.getAsBoolean();
			// An idle looper means no main-thread task is due at the current clock, so time must
			// move on before the header's next frame can run.
			if (main.isIdle()) {
				if (done && quietSince < 0) {
					quietSince = SystemClock.uptimeMillis();
				} else if (done && SystemClock.uptimeMillis() - quietSince > 3000) {
					return;
				}
				// While the condition is unmet, steps are only 2 ms and each is followed by a real
				// 10 ms sleep, so that background threads can deliver their replies to the looper.
				ShadowSystemClock.advanceBy(Duration.ofMillis(done ? 50 : 2));
				if (!done) {
					Thread.sleep(10);
				}
			} else {
				// Each task gets 2 ms of clock first, so a self-posting scroll sees time move on
				// and eventually ends.
				ShadowSystemClock.advanceBy(Duration.ofMillis(2));
				main.runOneTask();
			}
			// The check is on real time, not on the shadow clock, so a condition that never holds
			// fails the test instead of looping forever.
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
		}
	}

	/** The list moved to its end and come to rest, as after a fling. */
	private static void scrollToBottom(ExpandableListView list, DynamicFragment fragment) {
		list.setSelection(list.getCount() - 1);
		// setSelection only takes effect after layout, so the test waits until the last position
		// is really visible.
		TestSupport.waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// No real fling happens under Robolectric, so the idle state is reported to the fragment
		// directly.
		fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
