/*
 * Drives the feedback screen that a logged-in teacher reaches from the main screen's "我" tab.
 * Submitting with nothing typed only shows a toast. A typed opinion is sent, the thank-you toast
 * appears and the field is emptied. The screen is built from the intent the main screen started,
 * so it gets the same extras a real tap would give it.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	/**
	 * Runs before the first test and after the last, so the class both starts and ends with
	 * freshService.
	 */
	@BeforeClass
	@AfterClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void opinionIsSentAndTheFieldEmptiedButAnEmptyOneIsNot() throws Exception {
		TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "我");
		TestSupport.tap(table, "意见反馈");
		Intent next = shadowOf(table).getNextStartedActivity();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.feedback_content);

		TestSupport.tap(feedback, "提交");
		assertEquals("还什么都没说呢！", ShadowToast.getTextOfLatestToast());

		content.setText("希望增加请假记录的查询");
		TestSupport.tap(feedback, "提交");
		// The thank-you toast follows the service's reply, so the test waits for it instead of
		// asserting right after the tap.
		TestSupport.waitUntil(() -> "您的意见我们已经收到，感谢您的合作！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", content.getText().toString());

		// keys other than back (the volume) are left to the system
		assertFalse(feedback.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)));
		// onKeyDown returning false leaves the key to the system, and the screen must not have
		// begun finishing because of it.
		assertFalse(feedback.isFinishing());
	}
}
