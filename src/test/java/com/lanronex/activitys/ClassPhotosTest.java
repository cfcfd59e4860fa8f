/*
 * Covers class albums and their pictures: creating and deleting albums, a picture's gallery
 * comments, paging in the picture grid and the album list, and uploading pictures chosen on the
 * device. Each test runs the service and teacher set-up first, then opens screens the way the app
 * does by replaying each started intent into a new activity. Pictures are added through the
 * service's upload call, and a content provider registered under the picture store's authority
 * hands temporary files to the device picker.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.uploadpic.BucketPicActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: every row of the lists is laid out
public class ClassPhotosTest {

	/**
	 * The same bytes serve as the content of every picture uploaded through the service and every
	 * file written for the device picker.
	 */
	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3 };

	@Before
	public void service() throws Exception {
		TestSupport.freshService();
		TestSupport.teacher();
	}

	/** Taps "创建", types the name and confirms. */
	private static void create(ClassPhotos photos, String name) {
		// Confirms whatever name is typed, an empty one included, so the screen's own check
		// decides what happens.
		TestSupport.tap(photos, "创建");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> true);
	}

	@Test
	public void homeTabOpensAlbumsWhereTeacherCreatesAndDeletesOwnAlbum() throws Exception {
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		table.findViewById(R.id.upphoto).performClick();
		Intent intent = shadowOf(table).getNextStartedActivity();
		ClassPhotos photos = Robolectric.buildActivity(ClassPhotos.class, intent).setup().get();
		TestSupport.waitUntil(() -> BabyIndexItemTest.shows(photos, "毕业照彩排"));

		// An empty name is refused with a toast.
		create(photos, "");
		assertEquals("相册名不能为空", ShadowToast.getTextOfLatestToast());

		create(photos, "秋游");
		TestSupport.waitUntil(() -> BabyIndexItemTest.shows(photos, "秋游"));
		assertEquals("相册创建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.call("GetPhotoAlbumByClassID", "classid", "201").contains("秋游"));

		ListView list = (ListView) photos.findViewById(R.id.classphoto_listview);
		// Another teacher's seeded album cannot be deleted, but the teacher's own new album can.
		BabyIndexItemTest.swipeAndDelete(list, "毕业照彩排");
		assertEquals("无法删除", ShadowToast.getTextOfLatestToast());
		BabyIndexItemTest.swipeAndDelete(list, "秋游");
		// The row disappears before the service replies; the success toast and the service's list
		// confirm the deletion afterwards.
		assertFalse(BabyIndexItemTest.shows(photos, "秋游"));
		TestSupport.waitUntil(() -> "删除相册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.call("GetPhotoAlbumByClassID", "classid", "201").contains("秋游"));
	}

	/** The album screen as ClassPhotos opens it for a tapped album row. */
	private static ClassPhotoListActivity openAlbum(String title) {
		ClassPhotos albums = Robolectric.buildActivity(ClassPhotos.class).setup().get();
		TestSupport.waitUntil(() -> BabyIndexItemTest.shows(albums, title));
		ListView list = (ListView) albums.findViewById(R.id.classphoto_listview);
		View row = BabyIndexItemTest.row(list, title);
		// The row is found by its title and clicked at its adapter position, so the started intent
		// carries that album.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent intent = shadowOf(albums).getNextStartedActivity();
		return Robolectric.buildActivity(ClassPhotoListActivity.class, intent).setup().get();
	}

	private static GridView grid(ClassPhotoListActivity album) {
		return (GridView) album.findViewById(R.id.classphoto_gridview);
	}

	@Test
	public void pictureOpensGalleryWithItsCommentsToPostAndDelete() throws Exception {
		ClassPhotoListActivity album = openAlbum("毕业照彩排");
		GridView grid = grid(album);
		TestSupport.waitUntil(() -> grid.getCount() == 4);
		assertEquals(View.GONE, album.findViewById(R.id.done).getVisibility()); // another teacher's album
		grid.performItemClick(grid.getChildAt(3), 3, 0); // picture 9001, the oldest
		ClassPhotogalleryActivity gallery = Robolectric.buildActivity(ClassPhotogalleryActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		TestSupport.tap(gallery, "评论");
		TestSupport.waitUntil(() -> BabyIndexItemTest.shows(gallery, "陈妈妈:照片拍得真好"));
		TestSupport.tap(gallery, "写评论");
		((TextView) gallery.findViewById(R.id.photo_comment_edittext)).setText("笑得真甜");
		TestSupport.tap(gallery, "发送");
		// A comment posted in the gallery appears under the teacher's name and is confirmed by a
		// toast.
		TestSupport.waitUntil(() -> BabyIndexItemTest.shows(gallery, "王老师:笑得真甜"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		ListView comments = (ListView) gallery.findViewById(R.id.photo_comment_list);
		// A parent's comment cannot be deleted. The teacher's own one leaves the list at once and
		// leaves the service once the success toast shows.
		BabyIndexItemTest.swipeAndDelete(comments, "陈妈妈:照片拍得真好");
		assertEquals("无法删除", ShadowToast.getTextOfLatestToast());
		BabyIndexItemTest.swipeAndDelete(comments, "王老师:笑得真甜");
		assertFalse(BabyIndexItemTest.shows(gallery, "王老师:笑得真甜"));
		TestSupport.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.call("GetCommentInfoByInfoid", "infoid", "9001").contains("笑得真甜"));
	}

	@Test
	public void fullPageOffersMoreTileUntilNoMorePictures() throws Exception {
		addPictures(25); // album 8010 then holds 26 pictures
		ClassPhotoListActivity album = openAlbum("美术作品");
		GridView grid = grid(album);
		// 26 pictures fill a page, so the grid holds 27 items: the pictures plus a tile that
		// offers more.
		TestSupport.waitUntil(() -> grid.getCount() == 27);
		RelativeLayout tile = (RelativeLayout) grid.getAdapter().getView(26, null, grid);
		assertEquals("更多", ((TextView) tile.getChildAt(0)).getText().toString());
		grid.performItemClick(tile, 26, 0);
		// With no further pictures, the tile's text changes to say so and its second child stays
		// hidden.
		TestSupport.waitUntil(() -> "没了!".contentEquals(((TextView) tile.getChildAt(0)).getText()));
		assertEquals(View.INVISIBLE, tile.getChildAt(1).getVisibility());
	}

	/** Adds that many pictures to album 8010, "美术作品", which the seed gives one. */
	private static void addPictures(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each upload goes straight to the service under its own file name.
			TestSupport.call("FileUploadImage", "photoid", "8010", "ImagefileName", "m" + i + ".png",
					"byteFileStream", Base64.encodeToString(PICTURE, Base64.NO_WRAP));
		}
	}

	@Test
	public void moreTileTappedWhileTheServiceIsAwayAsksForTheSamePageAgain() throws Exception {
		addPictures(25);
		ClassPhotoListActivity album = openAlbum("美术作品");
		GridView grid = grid(album);
		TestSupport.waitUntil(() -> grid.getCount() == 27);
		RelativeLayout tile = (RelativeLayout) grid.getAdapter().getView(26, null, grid);
		// Tapping the tile with the service stopped gives a toast. The tile keeps its text and its
		// second child stays hidden, ready for another tap.
		LocalService.stop();
		grid.performItemClick(tile, 26, 0);
		TestSupport.waitUntil(() -> "加载失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, tile.getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, tile.getChildAt(1).getVisibility());

		// The seed's single picture plus 51 more makes 52, exactly two pages of 26. The repeated
		// tap asks for page 2 again, because the failure did not move past it, so the grid shows
		// 52 pictures and the tile.
		LocalService.ensure(); // the seed's one picture again
		addPictures(51);
		grid.performItemClick(tile, 26, 0);
		TestSupport.waitUntil(() -> grid.getCount() == 53); // page 2, full: the tile follows it
		assertEquals(View.VISIBLE, tile.getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, tile.getChildAt(1).getVisibility());
	}

	/** Scrolls the album list back a screen and then to its end, where letting go asks for the next page. */
	private static void pullUp(ListView list) {
		// Scrolls back first because scrollToEnd does nothing while the footer is already in view;
		// the fresh scroll to the end then lets the list ask for the next page.
		ClassNewsActivityTest.drag(list, 50, 10, list.getHeight() - 10);
		ClassNewsActivityTest.scrollToEnd(list);
	}

	@Test
	@Config(qualifiers = "w400dp-h600dp") // ten albums fill the list, so reaching its end loads more
	public void albumPagesLoadAgainAfterAFailureAndAfterANewAlbum() throws Exception {
		ClassPhotos albums = Robolectric.buildActivity(ClassPhotos.class).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.classphoto_listview);
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 11); // ten of twelve and the footer
		LocalService.stop();
		pullUp(list);
		// The footer is the adapter's item 10, after the ten albums, and a fresh view of it shows
		// the error text.
		View footer = list.getAdapter().getView(10, null, list);
		TestSupport.waitWithClock(() -> TestSupport.find(footer, "无法加载，请检查网络") != null);
		LocalService.ensure();
		pullUp(list);
		// With the service back, the same page is asked for again, giving twelve albums plus the
		// footer.
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 13);
		create(albums, "秋游");
		// Creating an album reloads the list from its first page, so it drops back to ten albums
		// and the footer.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 11);
		pullUp(list);
		// Thirteen albums, the new one included, plus the footer.
		TestSupport.waitWithClock(() -> list.getAdapter().getCount() == 14);
	}

	@Test
	public void uploadsPicturesChosenOnTheDeviceIntoOwnAlbum() throws Exception {
		// Three picture files in a temporary folder; their paths are what the picture store hands
		// to the picker.
		File dir = Files.createTempDirectory("pictures").toFile();
		String[] paths = new String[3];
		for (int i = 0; i < paths.length; i++) {
			File f = new File(dir, "IMG_" + i + ".png");
			Files.write(f.toPath(), PICTURE);
			paths[i] = f.getPath();
		}
		Pictures.paths = paths;
		// Registers the provider under the picture store's authority so the picker's queries reach
		// it.
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

		ClassPhotoListActivity album = openAlbum("午餐时光");
		GridView grid = grid(album);
		TestSupport.waitUntil(() -> grid.getCount() == 2);
		TestSupport.tap(album, "上传照片");
		Intent pick = shadowOf(album).getNextStartedActivity();
		assertEquals(BucketPicActivity.class.getName(), pick.getComponent().getClassName());
		BucketPicActivity bucket = Robolectric.buildActivity(BucketPicActivity.class, pick).setup().get();
		GridView pictures = (GridView) bucket.findViewById(R.id.bucket_pic_grid);
		// All three files appear in the picker.
		TestSupport.waitUntil(() -> pictures.getChildCount() == 3);
		// The first and third pictures are selected, so two get uploaded.
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		pictures.performItemClick(pictures.getChildAt(2), 2, 2);
		TestSupport.tap(bucket, "上传");
		TestSupport.waitUntil(bucket::isFinishing);
		assertEquals(5, shadowOf(bucket).getResultCode()); // the code ClassPhotoListActivity reloads on

		// The album receives the picker's result code as it would on returning, and the grid grows
		// by the two uploaded pictures.
		shadowOf(album).receiveResult(pick, shadowOf(bucket).getResultCode(), null);
		TestSupport.waitUntil(() -> grid.getCount() == 4);
	}

	/** The device's picture store (MediaStore) holding these files. */
	public static class Pictures extends ContentProvider {
		/**
		 * Must be set before the provider is queried, because query reads it on every call.
		 */
		static String[] paths;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the URI, projection, selection and order: every query gets one DATA column
			// with one row per path, in the given order.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		/**
		 * The remaining operations do nothing: no type, nothing inserted, no rows deleted or
		 * updated.
		 */
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
