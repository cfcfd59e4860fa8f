/*
 * Tests HeaderUtil. A local portrait lookup returns null before any download, and creates the
 * portrait folder. A DownHeader task fetches the picture, shows it only on an ImageView whose tag
 * still equals the address, and saves it as a single JPEG. The later local read scales it to the
 * application's portrait width. oneJpeg is public so other tests can check saved pictures.
 */
package com.lanronex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HeaderUtilTest {

	/** The file holds one JPEG and nothing after it. */
	public static void oneJpeg(File file) throws Exception {
		byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
		// A JPEG starts with the bytes FF D8 and ends with FF D9, so nothing may follow the image.
		assertEquals(0xFFD8, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
		assertEquals(0xFFD9, (b[b.length - 2] & 0xFF) << 8 | b[b.length - 1] & 0xFF);
	}

	@Test
	public void portraitIsDownloadedShownWhereStillWantedAndThenReadLocally() throws Exception {
		TestSupport.freshService();
		LeBaoBeiApp app = (LeBaoBeiApp) RuntimeEnvironment.getApplication();
		// The portrait width set here is what the local read scales the picture for.
		app.sethWidth(60);
		byte[] png;
		try (InputStream in = new URL("http://oa.school.example/Images/u1002.png").openStream()) {
			png = in.readAllBytes();
		}
		// A random name keeps a saved file from an earlier run from being found.
		String name = "hdr" + UUID.randomUUID().toString().substring(0, 8) + ".png";
		String url = TestSupport.upload(name, png);
		String local = "mnt/sdcard/lebaobei/img/portrait/" + name;

		HeaderUtil util = new HeaderUtil();
		assertNull(util.getHeaderFromLocal(app, local));
		assertTrue(new File("mnt/sdcard/lebaobei/img/portrait").isDirectory());

		ImageView shown = new ImageView(app);
		// The tag marks the address a view still wants. reused wants another picture, so the
		// download for url must leave it empty.
		shown.setTag(url);
		ImageView reused = new ImageView(app);
		reused.setTag("http://oa.school.example/Images/other.png");
		final HeaderUtil.DownHeader first = util.new DownHeader(shown, app);
		final HeaderUtil.DownHeader second = util.new DownHeader(reused, app);
		first.execute(url);
		TestSupport.waitUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED);
		// The second task starts only after the first has finished, and it still must not touch
		// the view whose tag differs.
		second.execute(url);
		TestSupport.waitUntil(() -> second.getStatus() == AsyncTask.Status.FINISHED);
		try {
			assertNotNull(shown.getDrawable());
			assertNull(reused.getDrawable());
			// The file is saved as JPEG even though its name ends in .png.
			oneJpeg(new File(local));
			Bitmap fromFile = util.getHeaderFromLocal(app, local);
			assertNotNull(fromFile);
			// 160 px decoded for a 60 px portrait: sample size round(160/60) = 3, 160/3 px
			assertEquals(53, fromFile.getWidth());
		} finally {
			new File(local).delete();
		}
	}
}
