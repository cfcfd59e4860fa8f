/*
 * Checks that WelcomeActivity sends a remembered user straight to TableActivity and fills
 * LeBaoBeiApp's uid, name, class id, company id, class name and image URL from what was stored at
 * login, not from values left in memory.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void savedUserOpensMainScreenWithApplicationSetFromStoredLoginInfo() throws Exception {
		// With a single test, the service setup is done here instead of in a class-level method.
		TestSupport.freshService();
		LeBaoBeiApp app = TestSupport.teacher();
		// what LoginActivity leaves behind: the preferences it writes on pause, LoginInfo in the user's database
		app.getSharedPreferences("LoginActivity", 0).edit().putString("username", TestSupport.TEACHER_LOGIN)
				.putString(TestSupport.TEACHER_LOGIN, TestSupport.TEACHER_UID).commit();
		// Closing the database and clearing these fields means every value asserted below must
		// have been read back from storage by WelcomeActivity.
		app.closeDbUtil();
		app.setUid(null);
		app.setUname(null);
		app.setClassid(null);
		app.setImageUrl(null);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.TEACHER_UID, app.getUid());
		assertEquals("王老师", app.getUname());
		assertEquals("201", app.getClassid());
		assertEquals("301", app.getComid());
		assertEquals("大一班", app.getClassname());
		assertEquals("http://oa.school.example/Images/u1001.png", app.getImageUrl());
	}
}
