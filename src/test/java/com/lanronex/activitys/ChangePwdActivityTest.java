/*
 * Tests the password change reached from the main screen's "me" tab. One test changes the password
 * and lands back on login with both screens finishing; another walks the client's field checks in
 * order and then a server refusal. The service's login check confirms which password is valid
 * afterwards.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdActivityTest {

	@Before
	public void seeded() throws Exception {
		// The success test changes the stored password, so each test needs a fresh seed.
		TestSupport.freshService();
	}

	@AfterClass
	public static void service() throws Exception {
		// Reseeding after the class restores the original password for test classes that run
		// later.
		TestSupport.freshService();
	}

	private TableActivity table;
	private ChangePwdActivity change;

	/** The teacher logged in (with the preferences LoginActivity writes), "我" → "修改密码". */
	private void open() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		// These are the preferences that the change screen reads for the current user: the
		// username key holds the login, and the login key holds the user id.
		app.getSharedPreferences("LoginActivity", 0).edit().putString("username", TestSupport.TEACHER_LOGIN)
				.putString(TestSupport.TEACHER_LOGIN, TestSupport.TEACHER_UID).commit();
		table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "我");
		TestSupport.tap(table, "修改密码");
		Intent next = shadowOf(table).getNextStartedActivity();
		assertEquals(ChangePwdActivity.class.getName(), next.getComponent().getClassName());
		change = Robolectric.buildActivity(ChangePwdActivity.class, next).setup().get();
	}

	private void type(String old, String password, String again) {
		((EditText) change.findViewById(R.id.orpwd)).setText(old);
		((EditText) change.findViewById(R.id.npwd)).setText(password);
		((EditText) change.findViewById(R.id.conpwd)).setText(again);
	}

	private void saveShows(String toast) {
		// Clearing toasts first keeps an earlier identical toast from satisfying the wait.
		ShadowToast.reset();
		TestSupport.tap(change, "保存修改");
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rightOldPasswordChangesItAndReturnsToLoginClosingMainScreen() throws Exception {
		open();
		type(TestSupport.TEACHER_PASSWORD, "111222", "111222");
		saveShows("密码修改成功，请重新登陆");
		// On success the screen starts login and finishes both itself and the main screen beneath
		// it.
		assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		assertTrue(change.isFinishing());
		assertTrue(table.isFinishing());
		// The login check is taken to succeed when its answer contains a list bracket.
		assertTrue(TestSupport.call("CheckLogin", "loginid", TestSupport.TEACHER_LOGIN, "password", "111222").contains("["));
	}

	@Test
	public void wrongOldPasswordOrMissingFieldsKeepThePassword() throws Exception {
		open();
		// Each empty field is checked in turn (old, new, confirm), then whether new and confirm
		// match, all before any request.
		type("", "111222", "111222");
		saveShows("原密码不能为空");
		type("654321", "", "111222");
		saveShows("新密码不能为空");
		type("654321", "111222", "");
		saveShows("确认密码不能为空");
		type("654321", "111222", "111223");
		saveShows("两次输入的密码不一样请重新输入");
		// Only with every field filled and matching does the request go out; a wrong old password
		// is refused by the service, and nothing finishes.
		type("654321", "111222", "111222");
		saveShows("密码修改失败");
		assertFalse(change.isFinishing());
		assertFalse(table.isFinishing());
		// The original password still logs in, so the refused change left the service's data as it
		// was.
		assertTrue(TestSupport.call("CheckLogin", "loginid", TestSupport.TEACHER_LOGIN, "password", TestSupport.TEACHER_PASSWORD).contains("["));
	}
}
