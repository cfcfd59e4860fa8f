package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.TestSupport;
import com.lanronex.activitys.NewsDeatailActivity;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;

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
		TestSupport.waitUntil(() -> TestSupport.find(table.getWindow().getDecorView(), "夏季作息调整") != null);
		ListView list = (ListView) table.findViewById(R.id.classnewslistview);
		View row = list.getChildAt(0);
		assertEquals("作者：李老师", ((TextView) row.findViewById(R.id.news_teachername)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.news_content)).getText().toString().contains("夏季作息调整，详情请留意班级群。"));

		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(NewsDeatailActivity.class.getName(), open.getComponent().getClassName());
		NewsDeatailActivity detail = Robolectric.buildActivity(NewsDeatailActivity.class, open).setup().get();
		assertTrue(TestSupport.find(detail.getWindow().getDecorView(), "夏季作息调整") != null);
		WebView web = (WebView) detail.findViewById(R.id.news);
		assertEquals("<p>各位家长好：</p><p>夏季作息调整，详情请留意班级群。</p><p>李老师</p>",
				shadowOf(web).getLastLoadDataWithBaseURL().data);
	}
}
