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
		TestSupport.waitUntil(() -> app.getTeachers().size() > 0);
		table.findViewById(R.id.teachcontent).performClick();
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(TeachPlanActivity.class.getName(), open.getComponent().getClassName());
		TeachPlanActivity screen = Robolectric.buildActivity(TeachPlanActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.teachplanlistview);
		TestSupport.waitUntil(() -> TestSupport.find(list, "美术：手印画") != null);

		View row = list.getChildAt(0);
		assertEquals("李老师", ((TextView) row.findViewById(R.id.plan_author_name)).getText().toString());
		assertEquals("发布时间：2025-05-12", ((TextView) row.findViewById(R.id.plan_addtime)).getText().toString());
		ImageView portrait = (ImageView) row.findViewById(R.id.plan_author_header);
		TestSupport.waitUntil(() -> portrait.getDrawable() != null);

		list.performItemClick(row, 0, 0);
		Intent item = shadowOf(screen).getNextStartedActivity();
		assertEquals(ClassNewsItemActivity.class.getName(), item.getComponent().getClassName());
		ClassNewsItemActivity plan = Robolectric.buildActivity(ClassNewsItemActivity.class, item).setup().get();
		assertEquals("美术：手印画", ((TextView) plan.findViewById(R.id.news_title)).getText().toString());
		WebView web = (WebView) plan.findViewById(R.id.news_detaill_content);
		assertEquals("第12周教学计划：美术：手印画。目标：激发兴趣，学会表达。", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}
}
