/*
 * Checks the class forum path: the home icon starts the forum screen, the topic list loads from
 * the seeded service, and tapping a topic opens its detail screen with its content and replies.
 * The intents are caught from the shadow activity and then used to build the next screen.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
public class BbsActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		// Seeding once per class is enough here because this test only reads data.
		TestSupport.freshService();
	}

	@Test
	public void homeIconListsTopicsAndATopicOpensWithItsReplies() throws Exception {
		TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		table.findViewById(R.id.classbbs).performClick();
		Intent open = shadowOf(table).getNextStartedActivity();
		assertEquals(BbsActivity.class.getName(), open.getComponent().getClassName());
		BbsActivity forum = Robolectric.buildActivity(BbsActivity.class, open).setup().get();
		ListView topics = (ListView) forum.findViewById(R.id.bbs_list);
		TestSupport.waitUntil(() -> TestSupport.find(topics, "孩子午睡不好怎么办") != null);
		// The first row's title shows the order in which the list presents the seeded topics.
		assertEquals("班级图书角征集图书", ((TextView) topics.getChildAt(0).findViewById(R.id.bbs_row_title)).getText().toString());

		// The third row, at position 2, is the topic whose content and replies are checked below.
		topics.performItemClick(topics.getChildAt(2), 2, 2);
		Intent topic = shadowOf(forum).getNextStartedActivity();
		assertEquals(BbsItemActivity.class.getName(), topic.getComponent().getClassName());
		BbsItemActivity item = Robolectric.buildActivity(BbsItemActivity.class, topic).setup().get();
		assertEquals("最近宝宝中午总是睡不着，大家有什么好办法吗？",
				((TextView) item.findViewById(R.id.bbs_item_content)).getText().toString());
		// The detail screen shows the time it received in the intent with a label in front of it.
		assertEquals("发布时间：2025-05-03 20:21:00", ((TextView) item.findViewById(R.id.bbs_item_addtime)).getText().toString());
		ListView replies = (ListView) item.findViewById(R.id.bbs_item_comment_list);
		// The replies load after the screen opens, so the test waits for one before checking that
		// the teacher's reply is also listed.
		TestSupport.waitUntil(() -> TestSupport.find(replies, "刘爸爸") != null);
		assertTrue(TestSupport.find(replies, "王老师") != null);
	}
}
