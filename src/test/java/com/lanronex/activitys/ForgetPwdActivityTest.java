/*
 * Covers password recovery in three screens. The login screen's "忘记密码" link opens
 * ForgetPwdActivity, which asks the service for a check code and counts down on its button.
 * ToChangePwdActivity then saves the new password and returns to the login screen, where that
 * password is accepted. Each screen is built from the intent the previous one started, and open,
 * type and shows keep these steps short. The code the service sent is read from the activity's
 * private checkCode field, which is the only way the test can get it back.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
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
public class ForgetPwdActivityTest {

	@BeforeClass
	@AfterClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Resetting first keeps a matching toast from an earlier step from meeting the wait. The wait
	 * is needed because some toasts follow a service reply.
	 */
	private static void shows(android.app.Activity screen, String button, String toast) {
		ShadowToast.reset();
		TestSupport.tap(screen, button);
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reaching the screen through the login link also checks that the link starts
	 * ForgetPwdActivity.
	 */
	private ForgetPwdActivity open() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.tap(login, "忘记密码");
		return Robolectric.buildActivity(ForgetPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void codeCountdownThenNewPasswordWorksForLogin() throws Exception {
		ForgetPwdActivity forget = open();
		type(forget, R.id.for_uname, TestSupport.TEACHER_LOGIN);
		type(forget, R.id.for_pnum, TestSupport.TEACHER_LOGIN);
		Button codeButton = (Button) forget.findViewById(R.id.get_checkcode);
		codeButton.performClick();
		assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
		// The expected text keeps its two leading spaces, because contentEquals compares the whole
		// CharSequence.
		TestSupport.waitUntil(() -> "  还有59秒".contentEquals(codeButton.getText()));
		assertTrue(!codeButton.isEnabled());
		// checkCode is only set once the service's reply is handled, so the test waits for it
		// before typing.
		TestSupport.waitUntil(() -> sentCode(forget) != null);
		// Appending a digit gives a code that can never equal the sent one, so "下一步" must refuse
		// it and start nothing.
		type(forget, R.id.for_checkcode, sentCode(forget) + "9");
		shows(forget, "下一步", "验证码错误");
		assertNull(shadowOf(forget).getNextStartedActivity());
		type(forget, R.id.for_checkcode, sentCode(forget));
		TestSupport.tap(forget, "下一步");
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals(ToChangePwdActivity.class.getName(), next.getComponent().getClassName());

		ToChangePwdActivity change = Robolectric.buildActivity(ToChangePwdActivity.class, next).setup().get();
		type(change, R.id.npwd, "654321");
		type(change, R.id.conpwd, "654321");
		shows(change, "保存", "修改密码成功");
		assertTrue(change.isFinishing());
		// not logged in after a reset: the login screen, for the new password
		Intent toLogin = shadowOf(change).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.username, TestSupport.TEACHER_LOGIN);
		type(login, R.id.pwd, "654321");
		TestSupport.tap(login, "登录");
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Reaching TableActivity with 654321 shows the service kept the new password.
		assertEquals(TableActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** The code the service sent back (it stands for the SMS). */
	private static String sentCode(ForgetPwdActivity forget) {
		// ReflectionHelpers reads the private field by name, so renaming checkCode in
		// ForgetPwdActivity breaks this helper.
		return org.robolectric.util.ReflectionHelpers.getField(forget, "checkCode");
	}

	@Test
	public void failedCodeRequestOrRejectedResetCanBeRetried() throws Exception {
		ForgetPwdActivity forget = open();
		type(forget, R.id.for_uname, TestSupport.TEACHER_LOGIN);
		type(forget, R.id.for_pnum, TestSupport.TEACHER_LOGIN);
		// With the local service stopped the code request fails, and the button must stay enabled
		// so the user can retry. freshService then brings back a working service for the second
		// request.
		com.lanronex.LocalService.stop();
		shows(forget, "获取验证码", "发送失败，请检查网络");
		assertTrue(forget.findViewById(R.id.get_checkcode).isEnabled());
		TestSupport.freshService();
		shows(forget, "获取验证码", "验证码已发送，请注意查收");

		// a mobile that is not the account's: the service keeps the password
		ToChangePwdActivity change = Robolectric.buildActivity(ToChangePwdActivity.class,
				new Intent().putExtra("loginid", TestSupport.TEACHER_LOGIN).putExtra("mobile", "13900000009")).setup().get();
		type(change, R.id.npwd, "654321");
		type(change, R.id.conpwd, "654321");
		shows(change, "保存", "修改密码失败");
		// A rejected reset leaves the screen open, so the user can try again.
		assertFalse(change.isFinishing());
	}

	@Test
	public void emptyFieldsHaveTheirToasts() {
		ForgetPwdActivity forget = open();
		// The toast depends on which fields are empty: both, only the name, or neither but with no
		// code. Each step changes one field and checks the next message.
		type(forget, R.id.for_uname, "");
		shows(forget, "下一步", "用户名和手机号不能为空");
		type(forget, R.id.for_pnum, TestSupport.TEACHER_LOGIN);
		shows(forget, "下一步", "用户名不能为空");
		// "获取验证码" has its own message for a missing name, separate from the "下一步" checks.
		shows(forget, "获取验证码", "请输入用户名或电话号码");
		type(forget, R.id.for_uname, TestSupport.TEACHER_LOGIN);
		shows(forget, "下一步", "请输入验证码");
		type(forget, R.id.for_pnum, "");
		shows(forget, "下一步", "手机号不能为空");
		assertNull(shadowOf(forget).getNextStartedActivity());

		ToChangePwdActivity change = Robolectric.buildActivity(ToChangePwdActivity.class,
				new Intent().putExtra("loginid", TestSupport.TEACHER_LOGIN).putExtra("mobile", TestSupport.TEACHER_LOGIN)).setup().get();
		// With both password fields empty the empty-password toast comes first. The unequal values
		// 654321 and 654320 then give the mismatch toast.
		shows(change, "保存", "密码不能为空");
		type(change, R.id.npwd, "654321");
		type(change, R.id.conpwd, "654320");
		shows(change, "保存", "两次输入不一样");
	}
}
