/*
 * Checks that a portrait picked from the album is uploaded and becomes the teacher's image address
 * everywhere: in the app object, in the saved LoginInfo record, in the service's CheckLogin reply
 * and in the picture shown. album registers a content provider under the "media" authority that
 * returns one row holding a test PNG's path, so a gallery-style URI resolves to a real file.
 * showsLoadedPicture tells a fetched picture from a placeholder by its resource id. A second pick,
 * whose URI no provider answers, must fail and leave the address unchanged.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.LoginInfo;

@RunWith(RobolectricTestRunner.class)
public class MeInformationTest {

	@BeforeClass
	@AfterClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** The album: one picture, found through the content resolver as a gallery gives it. */
	private static void album(final File picture) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				cursor.addRow(new Object[] { picture.getAbsolutePath() });
				return cursor;
			}
			public String getType(Uri uri) { return "image/png"; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/** A picture the loader fetched (not one of its placeholder resources), of that width (0: any). */
	private static boolean showsLoadedPicture(ImageView view, int width) {
		Drawable d = view.getDrawable();
		// A drawable made from a resource records its id, and -1 means it was decoded from data,
		// that is, a loaded picture. A width of 0 accepts any size; 40 matches only the 40×30 test
		// image.
		return d != null && shadowOf(d).getCreatedFromResId() == -1 && (width == 0 || d.getIntrinsicWidth() == width);
	}

	@Test
	public void portraitFromAlbumIsUploadedAndKept() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "我");
		TestSupport.tap(table, "个人资料");
		MeInformation info = Robolectric.buildActivity(MeInformation.class, shadowOf(table).getNextStartedActivity()).setup().get();
		assertEquals("王老师", ((TextView) info.findViewById(R.id.info_username)).getText().toString());
		ImageView portrait = (ImageView) info.findViewById(R.id.contact_header);
		// The first portrait must be loaded before it is changed.
		TestSupport.waitUntil(() -> showsLoadedPicture(portrait, 0));

		File picture = new File(app.getCacheDir(), "album.png");
		// A 40×30 PNG in the cache directory; its width of 40 is how the reloaded portrait is
		// recognised later.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		album(picture);
		TestSupport.tap(info, "更换头像");
		TestSupport.find(shadowOf(app).getLatestPopupWindow().getContentView(), "从相册选择").performClick();
		// The album choice must start an ACTION_GET_CONTENT request for a result. Its intent is
		// then fed back with RESULT_OK and a media URI that album's provider answers.
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		TestSupport.waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		String url = app.getImageUrl();
		// The new address must differ from the teacher's earlier one but stay under the same
		// Images path. The same value must also appear in the database record and in the
		// CheckLogin reply.
		assertNotEquals("http://oa.school.example/Images/u1001.png", url);
		assertTrue(url.startsWith("http://oa.school.example/Images/"));
		assertEquals(url, app.db.findById(LoginInfo.class, TestSupport.TEACHER_UID).getImageurl());
		assertTrue(TestSupport.call("CheckLogin", "loginid", TestSupport.TEACHER_LOGIN, "password", TestSupport.TEACHER_PASSWORD).contains(url));
		TestSupport.waitUntil(() -> showsLoadedPicture(portrait, 40));

		// a pick that no provider here can give a path for
		TestSupport.tap(info, "更换头像");
		TestSupport.find(shadowOf(app).getLatestPopupWindow().getContentView(), "从相册选择").performClick();
		// No provider is registered for the files authority here, so no path comes back. The
		// failure toast appears without any wait, and the earlier address stays.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://files/document/8")));
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertEquals(url, app.getImageUrl());
	}
}
