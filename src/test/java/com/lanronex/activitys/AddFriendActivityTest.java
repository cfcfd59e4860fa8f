/*
 * Robolectric tests of the add-friend screen, run against a freshly restarted service with the
 * seeded teacher logged in. One checks that tapping add sends a request over the chat socket,
 * which the server keeps for an offline user. The other stops the service first and expects the
 * failure toast.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {

	private LeBaoBeiApp app;

	/**
	 * Runs before each test, so each starts from the seeded data with a stored user.
	 */
	@Before
	public void teacher() throws Exception {
		TestSupport.freshService();
		app = TestSupport.teacher();
	}

	/** The screen as the contacts' popup opens it, with GetUser's list shown. */
	private AddFriendActivity open() {
		AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class,
				new Intent(app, AddFriendActivity.class)).setup().get();
		// Waits for a known name, since GetUser's list arrives on another thread.
		TestSupport.waitUntil(() -> TestSupport.find(screen.getWindow().getDecorView(), "赵爸爸") != null);
		return screen;
	}

	@Test
	public void addSendsTheFriendRequestOverTheChatSocket() throws Exception {
		AddFriendActivity screen = open();
		// everyone but the teacher and her four friends
		assertEquals(1, ((ListView) screen.findViewById(R.id.addfriend_friendslist)).getAdapter().getCount());
		TestSupport.tap(screen, "添加");
		TestSupport.waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// 赵爸爸 is not connected: the server keeps the request for him once its socket handler reads it;
		// GetSlmsByRid hands kept requests out, so the first answer that holds one is the one checked
		String[] answer = {""};
		// Polls the service until a kept request for uid 1104 appears, saving that reply so the
		// assertion sees the same text that passed.
		TestSupport.waitUntil(() -> (answer[0] = slmsFor("1104")).contains("sendid"));
		String kept = answer[0];
		// The reply itself is the assertion message, so a failure shows what was kept.
		assertTrue(kept, kept.contains("\"sendid\":\"1001\"") && kept.contains("\"sendname\":\"王老师\"")
				&& kept.contains("\"type\":\"addNotice\""));
	}

	private static String slmsFor(String uid) {
		try {
			return TestSupport.call("GetSlmsByRid", "uid", uid);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void addWithoutTheChatServerShowsTheFailure() throws Exception {
		AddFriendActivity screen = open();
		// Stopping the service also ends the chat server the app is connected to.
		LocalService.stop();
		try {
			Thread.sleep(500); // the app's open connection sees the server gone
			TestSupport.tap(screen, "添加");
			TestSupport.waitUntil(() -> "发送失败请检查网路".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarts in finally, so later tests have a service even when this one fails.
			TestSupport.freshService();
		}
	}
}
