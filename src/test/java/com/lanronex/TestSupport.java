/*
 * Helpers the tests share. They restart the seeded LocalService, log in the seeded teacher the way
 * the app stores a user, and drive the paused main looper while replies arrive on other threads.
 * They also find and tap views by their text and post form calls to the service. Replies are text
 * with a JSON object between the first "[" and the last "]", which teacher and upload cut out
 * before parsing.
 */
package com.lanronex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import com.lanronex.entrys.LoginInfo;

/** Shared steps of the tests: the service replacement, the seeded teacher, waiting for replies. */
public class TestSupport {

	/**
	 * Credentials and uid of the seeded teacher; they must match what LocalService seeds.
	 */
	public static final String TEACHER_LOGIN = "13800000001";
	public static final String TEACHER_PASSWORD = "123456";
	public static final String TEACHER_UID = "1001";

	/** The service replacement as seeded, started anew. */
	public static void freshService() throws Exception {
		LocalService.restart();
	}

	/** The seeded teacher logged in as WelcomeActivity finds a saved user: the application set from the stored LoginInfo. */
	public static LeBaoBeiApp teacher() throws Exception {
		// a user's finger works the screen: touch mode, where a list selects (and scrolls to) no row
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		LeBaoBeiApp app = (LeBaoBeiApp) RuntimeEnvironment.getApplication();
		// Logs in through the same CheckLogin method the app uses, so the stored user matches the
		// service's data.
		String reply = call("CheckLogin", "loginid", TEACHER_LOGIN, "password", TEACHER_PASSWORD);
		LoginInfo info = new com.google.gson.Gson().fromJson(
				reply.substring(reply.indexOf("[") + 1, reply.lastIndexOf("]")), LoginInfo.class);
		app.setUid(info.getUid());
		app.setUname(info.getUname());
		app.setClassid(info.getClassid());
		app.setComid(info.getComid());
		app.setImageUrl(info.getImageurl());
		app.setSex(info.getSex());
		app.setClassname(info.getClassname());
		app.setComName(info.getComName());
		app.sethWidth(60);
		// The database must exist before the save; the stored LoginInfo is what WelcomeActivity
		// looks for.
		app.createDbUtil();
		app.db.save(info);
		return app;
	}

	/** Runs the main thread's work until the condition holds (replies arrive from other threads). */
	public static void waitUntil(BooleanSupplier condition) {
		// A 15 s limit in real time; the condition is checked after each idle, so work that other
		// threads just posted runs first.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idle runs only the tasks due at the current virtual time; the clock does not move
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				// A real sleep gives background threads, such as HTTP callbacks, time to progress
				// between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Like waitUntil, but lets the clock run: ultra-ptr's scroll re-posts itself at once until its
	 * Scroller's time is up, so idling at a standing clock never ends.
	 */
	public static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			// At most 100 tasks per round, so a task that keeps re-posting itself cannot hold the
			// loop; the clock then moves 16 ms and tasks now due run next round.
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			// SystemClock.sleep moves the virtual clock under Robolectric, while Thread.sleep
			// gives other threads real time.
			android.os.SystemClock.sleep(16);
			Thread.sleep(5);
		}
	}

	/** Runs the main thread task by task for that many milliseconds of clock (animations that post themselves). */
	public static void runFrames(int millis) {
		// One task per simulated millisecond: 300 runs up to 300 tasks over 300 ms of clock, and a
		// task due later waits until the clock reaches it.
		for (int i = 0; i < millis; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
		}
	}

	/** Taps the visible view showing that text, as a user would. */
	public static void tap(android.app.Activity activity, String text) {
		android.view.View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		// performClick calls the listener directly without touch events; idle then runs whatever
		// the click posted.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static android.view.View find(android.view.View view, String text) {
		// Views that are not visible are skipped along with their children, so only text a user
		// could see is found.
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return null;
		}
		// Exact whole-text match; the first match in depth-first order wins.
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Stores a file through the service's UploadImage, as the app's uploads do, and returns its address. */
	public static String upload(String name, byte[] bytes) throws Exception {
		// Java's basic encoder adds no line breaks, unlike the app's Base64.DEFAULT.
		String reply = call("UploadImage", "ImagefileName", name, "byteFileStream", Base64.getEncoder().encodeToString(bytes));
		return new org.json.JSONObject(reply.substring(reply.indexOf("[") + 1, reply.lastIndexOf("]"))).getString("imageurl");
	}

	/** Calls a method of the service replacement directly (POST form), to see what it holds. */
	public static String call(String method, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Builds name=value pairs with URL-encoded values and names as given; fields must come
			// in pairs or fields[i + 1] throws.
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/LBBService.asmx/" + method).openConnection();
		// setDoOutput makes the connection send a body, so the request is a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// getInputStream throws IOException on an HTTP error status, so a failing call fails the
		// test.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}
}
