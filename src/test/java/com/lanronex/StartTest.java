/*
 * Robolectric test of a fresh install. It checks that the package's launcher entry is
 * WelcomeActivity and that it then starts LoginActivity. The paused main looper is advanced 2100
 * ms of virtual time, so the welcome screen's delayed start fires without real waiting.
 */
package com.lanronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanronex.activitys.LoginActivity;
import com.lanronex.activitys.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newInstallReachesLoginScreenAfterWelcomeDelay() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// Runs every main-thread task due within the next 2100 ms of virtual clock; a longer delay
		// in WelcomeActivity would leave no started activity and fail the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
