/*
 * Tests ContactsFragment, shown under the "通知" tab. It lists news rows with author and text, and a
 * row click opens NewsDeatailActivity, which loads the item's HTML into a WebView. The paging test
 * checks three things: a failed page is asked for again, coming to rest at the end while a page
 * loads asks for nothing more, and a refresh that brings nothing new keeps the loaded pages. It
 * reuses the list helpers of ClassNewsActivityTest on the fragment itself.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.TestSupport;
import com.lanronex.activitys.ClassNewsActivityTest;
import com.lanronex.activitys.NewsDeatailActivity;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void newsTabListsTheNewsAndARowShowsItsDecodedHtml() throws Exception {
		TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "通知");
		// Rows arrive asynchronously, so the test waits for the title text before reading child 0.
		TestSupport.waitUntil(() -> TestSupport.find(table.getWindow().getDecorView(), "夏季作息调整") != null);
		ListView list = (ListView) table.findViewById(R.id.classnewslistview);
		View row = list.getChildAt(0);
		assertEquals("作者：李老师", ((TextView) row.findViewById(R.id.news_teachername)).getText().toString());
		// contains is used because the row shows the text taken out of the item's HTML, not the
		// whole body.
		assertTrue(((TextView) row.findViewById(R.id.news_content)).getText().toString().contains("夏季作息调整，详情请留意班级群。"));

		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(NewsDeatailActivity.class.getName(), open.getComponent().getClassName());
		NewsDeatailActivity detail = Robolectric.buildActivity(NewsDeatailActivity.class, open).setup().get();
		assertTrue(TestSupport.find(detail.getWindow().getDecorView(), "夏季作息调整") != null);
		WebView web = (WebView) detail.findViewById(R.id.news);
		// The WebView gets HTML markup, not the text shown in the row.
		assertEquals("<p>各位家长好：</p><p>夏季作息调整，详情请留意班级群。</p><p>李老师</p>",
				shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aFailedPageIsAskedAgainOnceWhileItLoadsAndARefreshWithNothingNewKeepsThePages() throws Exception {
		TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "通知");
		ListView list = (ListView) table.findViewById(R.id.classnewslistview);
		// The adapter may still be null before the first load; a full first page here is 11 rows.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		ContactsFragment news = (ContactsFragment) table.getFragmentManager().findFragmentById(R.id.table_content);
		ClassNewsActivityTest.loadMoreFails(list, news);
		ClassNewsActivityTest.loadMore(list, news);
		// the list comes to rest at its end again while that page loads: no further page is asked for
		news.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);
		// Half a second of real time gives any extra page request the chance to run; the footer
		// not reading "no more" shows none ran out the pages.
		long later = System.currentTimeMillis() + 500;
		TestSupport.waitUntil(() -> System.currentTimeMillis() > later);
		assertNotEquals("没有更多了", ClassNewsActivityTest.footer(list));

		ClassNewsActivityTest.refresh(list, (PtrFrameLayout) table.findViewById(R.id.classnews_ptrlayout));
		ClassNewsActivityTest.loadMore(list, news);
		TestSupport.waitWithClock(() -> "没有更多了".equals(ClassNewsActivityTest.footer(list)));
		// After a refresh with nothing new, further loading ends the pages without adding or
		// dropping rows: still 13.
		assertEquals(13, list.getAdapter().getCount());
	}
}
