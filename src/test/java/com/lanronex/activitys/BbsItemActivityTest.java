/*
 * Drives a topic's reply screen, built from the same extras the forum list passes. It sends a
 * reply, checks the client rejects an empty one, confirms the service stores it, then swipes rows
 * to delete. Its own reply goes, another user's is refused.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
public class BbsItemActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void aReplyIsSentAndListedOwnIsDeletedByMenuOthersRefused() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		Intent intent = new Intent(app, BbsItemActivity.class);
		// Topic 5002 is seeded with a parent's reply, which the wait below relies on.
		intent.putExtra("parentid", "5002");
		intent.putExtra("title", "周末去哪儿玩");
		intent.putExtra("addtime", "2025-05-06 21:42:00");
		intent.putExtra("content", "推荐几个适合小朋友的公园吧。");
		BbsItemActivity screen = Robolectric.buildActivity(BbsItemActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.bbs_item_comment_list);
		TestSupport.waitUntil(() -> TestSupport.find(list, "陈妈妈") != null);

		// Tapping reply brings up the send box; an empty send is then refused with a toast.
		TestSupport.tap(screen, "回复");
		TestSupport.tap(screen, "发送");
		assertEquals("发送消息不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.send_edittext)).setText("去动物园吧");
		TestSupport.tap(screen, "发送");
		TestSupport.waitUntil(() -> TestSupport.find(list, "王老师") != null);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// The service's reply list for topic 5002 confirms the reply was stored.
		assertTrue(TestSupport.call("GetBBSReplyByParentID", "parentid", "5002").contains("去动物园吧"));

		// The new reply is listed first, so row 0 is the teacher's own and may be deleted.
		ClassNewsItemActivityTest.swipeAndTapMenu(list, 0);
		TestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestSupport.find(list, "王老师"));
		assertFalse(TestSupport.call("GetBBSReplyByParentID", "parentid", "5002").contains("去动物园吧"));

		// Once that row is gone, row 0 is the parent's reply; deleting it is refused and it stays.
		ClassNewsItemActivityTest.swipeAndTapMenu(list, 0);
		assertEquals("无法删除", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestSupport.find(list, "陈妈妈"));
	}
}
