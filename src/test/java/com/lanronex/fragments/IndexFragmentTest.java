/*
 * Tests for TableActivity's first tab: the teacher's portrait loads, and each of the six entry
 * icons starts its own activity, one that the package manager can resolve. Native graphics mode
 * makes the bitmaps hold real pixels, so showsPicture can compare the centre pixel with a colour
 * worked out from the CRC32 of the picture's name. MeFragmentRowsTest reuses that helper for the
 * portrait on the "我" tab.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.BbsActivity;
import com.lanronex.activitys.CheckRollActivity;
import com.lanronex.activitys.ClassNewsActivity;
import com.lanronex.activitys.ClassPhotos;
import com.lanronex.activitys.SendNoticeActivity;
import com.lanronex.activitys.TableActivity;
import com.lanronex.activitys.TeachPlanActivity;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexFragmentTest {

	/**
	 * The service is freshened once for the class, because this class has a single test.
	 */
	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** The service replacement's placeholder picture for that name is one solid colour. */
	static boolean showsPicture(ImageView view, String name) {
		Drawable d = view.getDrawable();
		// Until the portrait has loaded, the view holds either no drawable or a drawable that is
		// not a bitmap, so the wait simply keeps polling.
		if (!(d instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		CRC32 crc = new CRC32();
		crc.update(name.getBytes());
		long h = crc.getValue();
		int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2); // RGB_565: a few steps off
		// Each channel is expected at 120 plus a byte-shifted slice of the CRC modulo 120, which
		// keeps it between 120 and 239. For example, if h % 120 is 30, red must be within 8 of
		// 150, that is 142 to 158.
		return Math.abs(Color.red(pixel) - (120 + h % 120)) < 9 && Math.abs(Color.green(pixel) - (120 + (h >> 8) % 120)) < 9
				&& Math.abs(Color.blue(pixel) - (120 + (h >> 16) % 120)) < 9;
	}

	@Test
	public void portraitAndTheSixEntriesOpenTheirScreens() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class, new Intent(app, TableActivity.class)).setup().get();
		ImageView portrait = (ImageView) table.findViewById(R.id.index_profile_image);
		// The portrait arrives asynchronously, so the test polls until the expected colour
		// appears.
		TestSupport.waitUntil(() -> showsPicture(portrait, "u1001.png"));

		// icons and screens are paired by index, so a new entry must go into both arrays at the
		// same position.
		int[] icons = { R.id.classnews, R.id.classbbs, R.id.sendnotice, R.id.teachcontent, R.id.checkroll, R.id.upphoto };
		Class<?>[] screens = { ClassNewsActivity.class, BbsActivity.class, SendNoticeActivity.class,
				TeachPlanActivity.class, CheckRollActivity.class, ClassPhotos.class };
		for (int i = 0; i < icons.length; i++) {
			table.findViewById(icons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each round of the loop sees
			// only the intent started by its own click.
			Intent next = shadowOf(table).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// A non-null resolveActivity shows that the manifest declares the target activity.
			assertNotNull(screens[i].getName(), app.getPackageManager().resolveActivity(next, 0));
		}
	}
}
