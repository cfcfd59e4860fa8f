/*
 * Covers sign-up from the login screen's "注册" link. SignInActivity requests a check code for the
 * typed mobile, shows through its check image whether the typed code matches, and registers the
 * account once every field passes. open reads the sent code from the private checkCode field so
 * tests can type it back. One test registers a new mobile and confirms it with CheckLogin. The
 * other walks through each refusal in the order the screen checks them, ending with a mobile that
 * is already taken.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Field;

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
public class SignInActivityTest {

	@BeforeClass
	@AfterClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/**
	 * Set by open(); type, signInShows and checkImage all act on it, so open must come first.
	 */
	private SignInActivity screen;

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Opens the sign-up screen from the login screen, types name and mobile, asks for the code and
	 * returns it (the SMS gateway is outside: the code the service sent back stands for the SMS).
	 */
	private String open(String mobile) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.tap(login, "注册");
		screen = Robolectric.buildActivity(SignInActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(R.id.signin_username, "孙老师");
		type(R.id.signin_phone, mobile);
		TestSupport.tap(screen, "获取验证码");
		TestSupport.waitUntil(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// Reflection on the private checkCode field; renaming it in SignInActivity breaks this
		// helper.
		Field sent = SignInActivity.class.getDeclaredField("checkCode");
		sent.setAccessible(true);
		return (String) sent.get(screen);
	}

	private void signInShows(String toast) {
		// Resetting first keeps a toast from an earlier step with the same text from meeting the
		// wait.
		ShadowToast.reset();
		TestSupport.tap(screen, "注册");
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private int checkImage() {
		// The check image's resource id shows which drawable is up: checkcode_right for a matching
		// code, checkcode otherwise.
		return shadowOf(((ImageView) screen.findViewById(R.id.signin_checkcode_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void newUserSignsUpWithTheSentCodeAndCanLogIn() throws Exception {
		String code = open("13700000001");
		// The sent code is four characters long.
		assertEquals(4, code.length());
		type(R.id.signin_checkcode, code);
		assertEquals(R.drawable.checkcode_right, checkImage());
		type(R.id.signin_password, "abc123");
		type(R.id.signin_confirmpassword, "abc123");
		signInShows("注册成功");
		assertTrue(screen.isFinishing());
		// A CheckLogin reply that contains the typed name shows the account was created with that
		// mobile and password.
		assertTrue(TestSupport.call("CheckLogin", "loginid", "13700000001", "password", "abc123").contains("孙老师"));
	}

	@Test
	public void eachMissingOrWrongFieldHasItsToastAndTakenMobileIsRefused() throws Exception {
		String code = open(TestSupport.TEACHER_LOGIN);
		type(R.id.signin_phone, "");
		TestSupport.tap(screen, "获取验证码");
		// With the mobile cleared, the code request is refused at once, so the toast is read
		// without waiting.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(R.id.signin_phone, TestSupport.TEACHER_LOGIN);
		signInShows("验证码不能为空");
		// Adding a digit makes a code that can't match, so the image reverts and registration is
		// refused.
		type(R.id.signin_checkcode, code + "9");
		assertEquals(R.drawable.checkcode, checkImage());
		signInShows("验证码错误");
		type(R.id.signin_checkcode, code);
		signInShows("密码不能为空");
		type(R.id.signin_password, "abc123");
		type(R.id.signin_confirmpassword, "abc124");
		signInShows("两次密码输入不一样");
		type(R.id.signin_confirmpassword, "abc123");
		type(R.id.signin_phone, "");
		signInShows("手机号码不能为空");
		type(R.id.signin_phone, TestSupport.TEACHER_LOGIN);
		type(R.id.signin_username, "");
		signInShows("用户名不能为空");
		type(R.id.signin_username, "孙老师");
		// Every field now passes, so this last refusal comes from the service because the
		// teacher's mobile is already registered; the screen stays open.
		signInShows("改电话号码已经注册，请直接登录");
		assertFalse(screen.isFinishing());
	}
}
