/*
 * A JUnit test run under Robolectric that launches the app the way a device would and reports the
 * screen it ends on. start first makes sure the local service runs. It then gets the launcher
 * intent from the package manager, opens that activity through open, and advances the main looper
 * so the welcome delay fires. It follows one started activity if there is one. Finally collect
 * walks the view tree for visible texts, and the decor view is drawn to a PNG.
 */
package com.lanronex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, with Robolectric as the host: the manifest's Application is
 * created, its launcher activity is started, the welcome delay passes, and the screen the user then
 * sees is printed and drawn to target/start-screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LocalService.ensure();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = open(launch);
		// Advances the paused main looper's clock, so tasks posted up to three seconds ahead run
		// without waiting that long in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Only the first activity the launcher screen started is followed; a further hop is not
		// opened.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			activity = open(next);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		StringBuilder texts = new StringBuilder();
		View root = activity.getWindow().getDecorView();
		collect(root, texts);
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Texts:" + texts);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		// The component's class name is loaded by reflection; setup() takes the activity through
		// create, start, resume and visible.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void collect(View view, StringBuilder texts) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// A text view with empty text shows its hint in square brackets, so empty input fields
			// still appear in the listing; one with neither adds nothing.
			if (t.length() > 0) {
				texts.append("\n  ").append(t);
			} else if (hint != null) {
				texts.append("\n  [").append(hint).append("]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
