/*
 * Tests that the boot receiver, running in what stands for a new process, starts
 * BackgroundServices with the teacher saved by an earlier login. A real login through
 * LoginActivityTest stores the credentials. Then a new LeBaoBeiApp is attached to the same base
 * context and made the current application, and the receiver is fired. The chat service is then
 * brought up, and a parent's message must end up in the teacher's database on disk.
 */
package com.lanronex.reciver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.ChatActivityTest;
import com.lanronex.activitys.LoginActivity;
import com.lanronex.activitys.LoginActivityTest;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.services.BackgroundServices;
import com.lidroid.xutils.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsChatServiceAsTheSavedTeacher() throws Exception {
		TestSupport.freshService();
		ActivityController<LoginActivity> login = LoginActivityTest.typeIn(TestSupport.TEACHER_LOGIN, TestSupport.TEACHER_PASSWORD);
		// A started next activity is the sign that the login went through and its data was saved.
		TestSupport.waitUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		login.pause().stop().destroy();

		// after a reboot: a new process with a new application over the same storage
		Application before = RuntimeEnvironment.getApplication();
		LeBaoBeiApp booted = new LeBaoBeiApp();
		// Attaching to the old base context lets the new application share the same files and
		// preferences.
		ReflectionHelpers.callInstanceMethod(Application.class, booted, "attach",
				ClassParameter.from(Context.class, before.getBaseContext()));
		// Code that looks up the current application now gets the booted one. The finally block
		// puts the old one back so later tests are not affected.
		RuntimeEnvironment.application = booted;
		try {
			booted.onCreate();
			new BootReceiver().onReceive(booted, new Intent(Intent.ACTION_BOOT_COMPLETED));
			Intent start = shadowOf(booted).getNextStartedService();
			assertEquals(BackgroundServices.class.getName(), start.getComponent().getClassName());
			// up once the teacher's heartbeat was answered
			ChatActivityTest.startService(start);
			try (ChatActivityTest.Parent mother = new ChatActivityTest.Parent("1101", "张妈妈")) {
				mother.send(TestSupport.TEACHER_UID, "王老师", "孩子发烧了", "text");
				// The database is opened directly from the teacher's folder under the files
				// directory with the name "lbb", the same store the service writes to.
				DbUtils db = DbUtils.create(booted, booted.getFilesDir() + "/" + TestSupport.TEACHER_UID, "lbb");
				TestSupport.waitUntil(() -> {
					try {
						OutlineRecord got = db.findFirst(OutlineRecord.class);
						// The catch makes a read that throws count as not yet stored, so the wait
						// keeps polling.
						return got != null && "孩子发烧了".equals(got.getContent());
					} catch (Exception e) {
						return false;
					}
				});
			}
		} finally {
			RuntimeEnvironment.application = before;
		}
	}
}
