/*
 * Tests for TeachPlanActivity. It is opened from the main screen's teachcontent view and lists the
 * service's plans with author name, publish time and a portrait image that arrives later. Clicking
 * a row opens ClassNewsItemActivity with the plan's title and its text loaded into a WebView. The
 * second test seeds ten old plans into the user's database and then drives the paging helpers
 * shared with ClassNewsActivityTest: a failed page, a retry, a pull-to-refresh and a further page.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Plan;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class TeachPlanActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void homeIconListsPlansWithPortraitAndARowShowsThePlan() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		// The plan icon is clicked only after the app's teacher list is non-empty.
		TestSupport.waitUntil(() -> app.getTeachers().size() > 0);
		table.findViewById(R.id.teachcontent).performClick();
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(TeachPlanActivity.class.getName(), open.getComponent().getClassName());
		TeachPlanActivity screen = Robolectric.buildActivity(TeachPlanActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.teachplanlistview);
		// Rows arrive asynchronously, so the test waits until a row with the plan title exists
		// before reading child 0.
		TestSupport.waitUntil(() -> TestSupport.find(list, "美术：手印画") != null);

		View row = list.getChildAt(0);
		assertEquals("李老师", ((TextView) row.findViewById(R.id.plan_author_name)).getText().toString());
		assertEquals("发布时间：2025-05-12", ((TextView) row.findViewById(R.id.plan_addtime)).getText().toString());
		ImageView portrait = (ImageView) row.findViewById(R.id.plan_author_header);
		// The portrait is fetched separately from the row text, so its drawable is awaited instead
		// of asserted at once.
		TestSupport.waitUntil(() -> portrait.getDrawable() != null);

		list.performItemClick(row, 0, 0);
		Intent item = shadowOf(screen).getNextStartedActivity();
		assertEquals(ClassNewsItemActivity.class.getName(), item.getComponent().getClassName());
		ClassNewsItemActivity plan = Robolectric.buildActivity(ClassNewsItemActivity.class, item).setup().get();
		assertEquals("美术：手印画", ((TextView) plan.findViewById(R.id.news_title)).getText().toString());
		WebView web = (WebView) plan.findViewById(R.id.news_detaill_content);
		// The WebView must receive exactly the plan text as data, with nothing wrapped around it.
		assertEquals("第12周教学计划：美术：手印画。目标：激发兴趣，学会表达。", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aFailedPageIsAskedAgainAndARefreshThatReplacesStoredPlansStartsThePagesAnew() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		// The database path ends in the user's uid and the name is "lbb", so these seeded rows sit
		// in that user's own store.
		DbUtils db = DbUtils.create(app, app.getFilesDir() + "/" + app.getUid(), "lbb");
		db.createTableIfNotExist(Plan.class);
		for (int i = 0; i < 10; i++) {
			// The ten plans get ids "3900" to "3909", one shared title and one old lasttime.
			db.save(new Gson().fromJson("{\"id\":\"390" + i + "\",\"title\":\"旧计划\",\"lasttime\":\"2025-01-01 08:00:00\"}", Plan.class));
		}
		TeachPlanActivity screen = Robolectric.buildActivity(TeachPlanActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.teachplanlistview);
		// The helpers first make a page request fail and then let it succeed; the list is expected
		// to settle at 13 rows.
		ClassNewsActivityTest.loadMoreFails(list, screen);
		ClassNewsActivityTest.loadMore(list, screen);
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);
		// the service's newest plan is not the stored one: its first page replaces the list
		ClassNewsActivityTest.refresh(list, (PtrFrameLayout) screen.findViewById(R.id.teachplan_ptrlayout));
		// Right after the refresh only 11 rows remain, so the earlier pages were dropped. The next
		// loadMore climbing back to 13 shows paging started over from the second page.
		assertEquals(11, list.getAdapter().getCount());
		ClassNewsActivityTest.loadMore(list, screen);
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);
	}
}
