/*
 * Robolectric tests of TableActivity, the tabbed main screen. Launching it for a teacher starts
 * BackgroundServices, shows IndexFragment in table_content, and fills the app's teacher, classmate
 * and friend lists and their database tables. Tapping each tab label swaps the fragment shown. The
 * chat unread badge follows stored OutlineRecord rows when a NEWMESSAGE broadcast arrives, an
 * "unlogin" broadcast finishes the screen, and a launch with the "HaveOutLineMessage" action opens
 * straight on the chat tab. The class-level setup runs once, so every test here shares whatever
 * state it prepares.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.fragments.ChatFragment;
import com.lanronex.fragments.ContactsFragment;
import com.lanronex.fragments.DynamicFragment;
import com.lanronex.fragments.IndexFragment;
import com.lanronex.fragments.MeFragment;
import com.lanronex.services.BackgroundServices;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/**
	 * Looks up the fragment now held in R.id.table_content and returns its class, so tab switches
	 * can be checked by type; it throws if no fragment is attached there.
	 */
	private static Class<?> shown(TableActivity table) {
		return table.getFragmentManager().findFragmentById(R.id.table_content).getClass();
	}

	@Test
	public void mainScreenLoadsTheListsStartsTheServiceAndSwitchesTabs() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class,
				new Intent(app, TableActivity.class)).setup().get();
		assertEquals(BackgroundServices.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(IndexFragment.class, shown(table));
		// The lists load asynchronously after setup, so the test polls until all three have their
		// expected sizes (2 teachers, 4 classmates, 4 friends) before it reads the database.
		TestSupport.waitUntil(() -> app.getTeachers().size() == 2 && app.getClassmates().size() == 4
				&& app.getFriends().size() == 4);
		List<String> babies = new ArrayList<String>();
		for (Classmate c : app.db.findAll(Classmate.class)) {
			babies.add(c.getBabyname());
		}
		// The list itself is the failure message, so a mismatch shows which baby names were
		// actually stored.
		assertTrue(babies.toString(), babies.containsAll(List.of("张小宝", "刘小美", "陈乐乐", "赵朵朵")));
		Friend friend = app.db.findById(Friend.class, "1101");
		assertEquals("张妈妈", friend.getUname());
		assertEquals(4, app.db.findAll(Friend.class).size());

		// The two arrays are paired by index. The order ends on the first-page tab, so
		// IndexFragment is checked again after the screen has left it, not only at launch.
		String[] tabs = { "动态", "通知", "消息", "我", "首页" };
		Class<?>[] fragments = { DynamicFragment.class, ContactsFragment.class, ChatFragment.class,
				MeFragment.class, IndexFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			TestSupport.tap(table, tabs[i]);
			assertEquals(fragments[i], shown(table));
		}
	}

	@Test
	public void unreadCountFollowsOfflineMessagesAndUnloginClosesIt() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class,
				new Intent(app, TableActivity.class)).setup().get();
		TextView count = (TextView) table.findViewById(R.id.table_chat_count);
		// With no offline record stored yet, the badge starts hidden.
		assertEquals(View.GONE, count.getVisibility());
		for (String from : new String[] { "1101", "1102" }) {
			OutlineRecord record = new OutlineRecord();
			// Prefixing "9" gives each sender's row its own id ("91101", "91102"), so both saves
			// add rows instead of overwriting one.
			record.set_id("9" + from);
			record.setRId(from);
			record.setRName(from);
			record.setContent("你好");
			record.setType(0);
			record.setTime("2026-12-01 10:00:00");
			app.db.save(record);
		}
		app.sendBroadcast(new Intent(BackgroundServices.NEWMESSAGE));
		// The receiver runs on the main looper, so it must be idled before the badge is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, count.getVisibility());
		// Two stored offline records, one from each of two senders, give the text "2".
		assertEquals("2", count.getText().toString());

		app.sendBroadcast(new Intent("unlogin"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After "unlogin" the screen only has to be finishing, which isFinishing reports once
		// finish has been called.
		assertTrue(table.isFinishing());
	}

	@Test
	public void offlineMessageNoticeOpensOnTheChatTab() throws Exception {
		TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class,
				new Intent("HaveOutLineMessage")).setup().get();
		assertEquals(ChatFragment.class, shown(table));
	}
}
