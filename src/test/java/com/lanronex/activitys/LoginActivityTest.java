/*
 * Logs in through LoginActivity against the service and checks both outcomes. The right password
 * starts TableActivity, fills the app object with the teacher's name and uid, and saves a
 * LoginInfo record. A wrong one shows a toast and starts nothing. typeIn is public static and
 * returns the controller, so other tests can reuse it and drive the activity's lifecycle
 * afterwards.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.LoginInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** The login screen with that id and password typed in and 登录 tapped. */
	public static ActivityController<LoginActivity> typeIn(String id, String password) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.username)).setText(id);
		((EditText) controller.get().findViewById(R.id.pwd)).setText(password);
		TestSupport.tap(controller.get(), "登录");
		return controller;
	}

	@Test
	public void rightPasswordOpensMainScreenWithTeacherSavedAndRemembered() throws Exception {
		ActivityController<LoginActivity> login = typeIn(TestSupport.TEACHER_LOGIN, TestSupport.TEACHER_PASSWORD);
		// The login reply comes back later. peek waits without consuming the intent that the next
		// line reads.
		TestSupport.waitUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
		LeBaoBeiApp app = (LeBaoBeiApp) login.get().getApplication();
		assertEquals("王老师", app.getUname());
		assertEquals(TestSupport.TEACHER_UID, app.getUid());
		assertNotNull(app.db.findById(LoginInfo.class, TestSupport.TEACHER_UID));
		// The preferences are checked only after pause(). At that point the user name and the uid,
		// keyed by the login id, are expected to be written.
		login.pause();
		assertEquals(TestSupport.TEACHER_LOGIN, login.get().getSharedPreferences("LoginActivity", 0).getString("username", ""));
		assertEquals(TestSupport.TEACHER_UID, login.get().getSharedPreferences("LoginActivity", 0).getString(TestSupport.TEACHER_LOGIN, ""));
		TableActivity table = Robolectric.buildActivity(TableActivity.class, next).setup().get();
		TestSupport.tap(table, "我");
		// The "我" tab fills in the teacher's name later, so the test waits for it before reading
		// the class name from the app object.
		TestSupport.waitUntil(() -> TestSupport.find(table.getWindow().getDecorView(), "王老师") != null);
		// the class and school come with the login, as with a saved user
		assertEquals("大一班", app.getClassname());
		TestSupport.tap(table, "个人资料");
		MeInformation info = Robolectric.buildActivity(MeInformation.class, shadowOf(table).getNextStartedActivity()).setup().get();
		assertEquals("阳光幼儿园", ((TextView) info.findViewById(R.id.info_schoolname)).getText().toString());
		assertEquals("大一班", ((TextView) info.findViewById(R.id.info_classname)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsToastAndStays() {
		ActivityController<LoginActivity> login = typeIn(TestSupport.TEACHER_LOGIN, "wrong");
		TestSupport.waitUntil(() -> "密码错误,请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password must start no activity; the toast has already been waited for.
		assertNull(shadowOf(login.get()).getNextStartedActivity());
	}
}
