/*
 * Exercises the class-news list: opening it from the home tab, the per-user cache,
 * pull-to-refresh, paging through a footer row and recovery after a failed page. Gestures are
 * built from synthetic motion events, and reaching the end of the list plus an idle scroll state
 * asks the screen for the next page. The service is set up once for the whole class, so all tests
 * here read the same service data. The helpers are static so the other screen tests can reuse
 * them.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.News;
import com.lidroid.xutils.DbUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class ClassNewsActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** A finger moved from (x, y0) to (x, y1) slowly enough that nothing flings. */
	static void drag(View view, float x, float y0, float y1) {
		// Moves come 500 ms apart and the lift 6 s after the press, so the speed at release is low
		// and the list stops where the finger stops.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** Drags the list up until its last row (the footer) shows; the last drag's stop loads more. */
	static void scrollToEnd(ListView list) {
		// The loop stops as soon as the last adapter position is visible, and gives up after
		// twenty drags so a list that never reaches its footer cannot hang the test.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
			drag(list, 50, list.getHeight() - 10, 10);
		}
	}

	private static DbUtils userDb(LeBaoBeiApp app) {
		// This is the same per-user database the screen caches news in: a folder named by the uid
		// under the files directory, holding the database lbb.
		return DbUtils.create(app, app.getFilesDir() + "/" + app.getUid(), "lbb");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void homeIconShowsFilledRowsCachedAndARowOpensItsText() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		table.findViewById(R.id.classnews).performClick();
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(ClassNewsActivity.class.getName(), open.getComponent().getClassName());
		ClassNewsActivity screen = Robolectric.buildActivity(ClassNewsActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.classnewslistview);
		TestSupport.waitUntil(() -> TestSupport.find(list, "夏季作息调整") != null);

		View row = list.getChildAt(0);
		assertEquals("作者：李老师", text(row, R.id.news_teachername));
		assertTrue(text(row, R.id.news_content).contains("夏季作息调整，详情请留意班级群。"));
		// The stored content is HTML, but the row shows it as plain text without tags.
		assertTrue(!text(row, R.id.news_content).contains("<p>"));
		assertTrue(text(row, R.id.news_lasttiem).startsWith("发布时间："));
		// The first page, ten items, is cached in the user's database.
		assertEquals(10, userDb(app).findAll(News.class).size());

		list.performItemClick(row, 0, 0);
		Intent item = shadowOf(screen).getNextStartedActivity();
		assertEquals(ClassNewsItemActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("3012", item.getStringExtra("id"));
		assertEquals("夏季作息调整", item.getStringExtra("title"));
		// Content travels Base64-encoded, and decoding it gives back the original HTML.
		assertTrue(new String(android.util.Base64.decode(item.getStringExtra("content"), 0)).contains("<p>夏季作息调整，详情请留意班级群。</p>"));
	}

	@Test
	public void pullReplacesAStaleCacheAndLoadingMoreEndsWithNoMore() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		DbUtils db = userDb(app);
		db.createTableIfNotExist(News.class);
		// A single stale item is cached before the screen opens, so it shows at once and the
		// loading view stays hidden.
		db.save(new Gson().fromJson("{\"id\":\"3001\",\"stitle\":\"开学通知\",\"scontent\":\"PHA+5byA5a2mPC9wPg==\",\"sendname\":\"王老师\",\"addtime\":\"2025-05-01 09:07:00\"}", News.class));
		ClassNewsActivity screen = Robolectric.buildActivity(ClassNewsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.classnewslistview);
		assertEquals(View.GONE, screen.findViewById(R.id.classnews_pl).getVisibility());
		assertEquals("开学通知", text(list.getChildAt(0), R.id.news_title));

		// Pulling down 580 px on the refresh layout starts a refresh. Afterwards the cache holds
		// exactly the ten fresh items, so the stale one was replaced rather than kept.
		drag(screen.findViewById(R.id.classnews_ptrlayout), 50, 20, 600);
		TestSupport.waitWithClock(() -> TestSupport.find(list, "夏季作息调整") != null);
		assertEquals(10, db.findAll(News.class).size());

		scrollToEnd(list);
		// There are now thirteen adapter items, the footer plus twelve news, up from the footer
		// plus ten.
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);
		scrollToEnd(list);
		// A second scroll finds no further page: the footer says so and the count does not grow.
		TestSupport.waitWithClock(() -> TestSupport.find(list, "没有更多了") != null);
		assertEquals(13, list.getAdapter().getCount());
	}

	/** At the list's end the scroll comes to rest: the next page is asked for. */
	public static void loadMore(ListView list, AbsListView.OnScrollListener screen) {
		scrollToEnd(list);
		// The idle state is handed straight to the screen, which is its own scroll listener, so
		// the request does not depend on a drag ending in that state.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The text of the list's footer (the last item of its adapter). */
	public static String footer(ListView list) {
		int last = list.getAdapter().getCount() - 1;
		// Builds the last position's view afresh with no recycled view; the view's first child
		// holds the footer text.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(last, null, list)).getChildAt(0)).getText().toString();
	}

	/** Pulled down at the list's top, and the refresh's reply handled. */
	public static void refresh(ListView list, PtrFrameLayout ptr) throws Exception {
		// A pull only refreshes from the top, so the list is scrolled there first and the wait
		// lets the selection take effect.
		list.setSelection(0);
		TestSupport.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		ptr.autoRefresh(true);
		// Waits with the clock running until the layout stops refreshing, which means the reply
		// has been handled.
		TestSupport.waitWithClock(() -> !ptr.isRefreshing());
	}

	/** The next page asked for while the service is away: the footer tells so; then the service is back. */
	public static void loadMoreFails(ListView list, AbsListView.OnScrollListener screen) throws Exception {
		LocalService.stop();
		loadMore(list, screen);
		TestSupport.waitWithClock(() -> "无法加载，请检查网络".equals(footer(list)));
		// The service is brought back before returning so the caller's next request can succeed.
		LocalService.ensure();
	}

	@Test
	public void aFailedPageIsAskedAgainAndARefreshWithNothingNewKeepsTheLoadedPages() throws Exception {
		TestSupport.teacher();
		ClassNewsActivity screen = Robolectric.buildActivity(ClassNewsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.classnewslistview);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 11);
		loadMoreFails(list, screen);
		loadMore(list, screen);
		// After a failed page the same page is asked for again, and the count goes from 11 to 13
		// as if the failure had not happened.
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);

		refresh(list, (PtrFrameLayout) screen.findViewById(R.id.classnews_ptrlayout));
		loadMore(list, screen);
		// A refresh that brings nothing new keeps the second page loaded, so the next request
		// finds no further page and the count stays at 13.
		TestSupport.waitWithClock(() -> "没有更多了".equals(footer(list)));
		assertEquals(13, list.getAdapter().getCount());
	}
}
