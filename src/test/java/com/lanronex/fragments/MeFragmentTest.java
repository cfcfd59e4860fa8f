/*
 * Tests logging out from the "我" tab. Cancelling the confirmation dialog must change nothing.
 * Confirming it must start LoginActivity, set app.db to null, turn off the stored auto-login flag
 * and finish TableActivity.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.LoginActivity;
import com.lanronex.activitys.TableActivity;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void logoutAfterConfirmingReturnsToLoginAndClosesDatabaseAndMainScreen() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		// The flag is set to true first, so the final check can show that logging out wrote false.
		app.getSharedPreferences("LoginActivity", 0).edit().putBoolean("autoLoginSuccess", true).commit();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "我");

		TestSupport.tap(table, "退出登录");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels: the test then checks that no activity was started and the
		// screen is still running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dismissal and the click handling are posted to the main looper, so it is idled
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(table).getNextStartedActivity());
		assertFalse(table.isFinishing());

		TestSupport.tap(table, "退出登录");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出", shadowOf(dialog).getTitle().toString());
		// The positive button confirms the logout.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(LoginActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
		assertNull(app.db);
		// The default passed here is true, so a false result proves that false was actually
		// stored, not that the key is missing.
		assertFalse(app.getSharedPreferences("LoginActivity", 0).getBoolean("autoLoginSuccess", true));
		assertTrue(table.isFinishing());
	}
}
