/*
 * Drives the roll-call screen under Robolectric against the local service. It checks how the hour
 * of day picks entry or departure mode, what the upload reports as the service stops and starts,
 * what is stored locally, and how portraits are fetched into a folder. Each test first runs
 * TestSupport's service and teacher set-up, and most open the screen through the home tab so the
 * class's four children are stored first. The default time zone is swapped so the wall clock reads
 * the wanted hour, and it is restored after every test.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.LocalService;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.db.CheckRollDB;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: every row of the lists is laid out
public class CheckRollActivityTest {

	private final TimeZone zone = TimeZone.getDefault();
	private LeBaoBeiApp app;

	@Before
	public void service() throws Exception {
		// Runs before every test, so each one starts from the same service and teacher session
		// that TestSupport sets up.
		TestSupport.freshService();
		app = TestSupport.teacher();
	}

	@After
	public void clock() {
		TimeZone.setDefault(zone);
	}

	/** VeDate reads the hour from a Calendar in the default time zone: one where it is now that hour. */
	private static void hourNow(int hour) {
		// Hour offset from UTC that makes the local hour equal the wanted one, folded into
		// -11..12. Example: wanted 9 while UTC reads 20 gives floorMod(-11, 24) = 13, which is
		// over 12, so -11 is used, and 20 - 11 = 9.
		int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
		TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "roll call"));
	}

	/** The roll call as the home tab opens it, once the main screen has stored the class's children. */
	private CheckRollActivity openFromHomeTab() {
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		// The click must come after the main screen has stored the four children; opened earlier,
		// the roll call lists nobody, as the empty-list test shows.
		TestSupport.waitUntil(() -> app.getClassmates().size() == 4);
		TestSupport.waitUntil(() -> true);
		table.findViewById(R.id.checkroll).performClick();
		// The home tab's click only records the intent, so it is replayed into a new activity to
		// give the roll call the same extras.
		Intent intent = shadowOf(table).getNextStartedActivity();
		return Robolectric.buildActivity(CheckRollActivity.class, intent).setup().get();
	}

	private static View rowOf(CheckRollActivity roll, String name) {
		return BabyIndexItemTest.row((ListView) roll.findViewById(R.id.qiandaolistview), name);
	}

	private static String finish(CheckRollActivity roll) {
		TestSupport.tap(roll, "完成");
		// The result dialog first shows the uploading text; waiting until it changes yields the
		// final report, whether success, failure or nothing to send.
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customerdialog_tv);
		TestSupport.waitUntil(() -> !"上传中...".contentEquals(tip.getText()));
		return tip.getText().toString();
	}

	@Test
	public void morningEntryRollCallWithLeaveIsSentStoredAndShownPerChild() throws Exception {
		hourNow(9);
		app.getSharedPreferences("CheckRoll", 0).edit().putInt("state", 0).commit(); // used in an afternoon before
		CheckRollActivity roll = openFromHomeTab();
		assertTrue(roll.findViewById(R.id.ruyuandianming).isEnabled());
		assertFalse(roll.findViewById(R.id.liyuandianming).isEnabled());
		assertEquals(4, ((ListView) roll.findViewById(R.id.qiandaolistview)).getCount()); // the class's children
		// Signing in one child stamps an entry time containing at least one digit on its row.
		rowOf(roll, "张小宝").findViewById(R.id.checkroll_qiandao).performClick();
		assertTrue(((TextView) rowOf(roll, "张小宝").findViewById(R.id.checkroll_time)).getText().toString().matches("入园时间 .*\\d.*"));
		// Leave asks for a reason in a dialog, and the typed reason is later shown on the
		// attendance screen.
		rowOf(roll, "刘小美").findViewById(R.id.checkroll_qingjia).performClick();
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(reason).getView()).setText("发烧");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the service away: the failed children are named
		LocalService.stop();
		// With the service stopped, only the children that were marked are reported as failed; an
		// untouched child is not named.
		String failed = finish(roll);
		assertTrue(failed, failed.startsWith("上传失败的宝宝数据："));
		assertTrue(failed, failed.contains("张小宝") && failed.contains("刘小美") && !failed.contains("陈乐乐"));

		LocalService.ensure();
		// The same marks are sent again once the service is back, so a failed upload keeps them
		// for another try.
		assertEquals("数据上传完成", finish(roll));
		// The count is four, one row per child in the class, although only two children were
		// marked.
		assertEquals(4, new CheckRollDB(app).queryCheckRoll().size()); // the entry roll call stored

		View row = rowOf(roll, "刘小美");
		ListView list = (ListView) roll.findViewById(R.id.qiandaolistview);
		// Tapping a row opens that child's attendance screen, which shows leave together with its
		// reason.
		list.performItemClick(row, list.getPositionForView(row), 0);
		AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class,
				shadowOf(roll).getNextStartedActivity()).setup().get();
		assertEquals("请假：发烧", ((TextView) attendance.findViewById(R.id.attendance_state)).getText().toString());
	}

	@Test
	public void firstStartBeforeTheChildrenAreStoredShowsAnEmptyRollCall() {
		// Opened directly, without the home tab storing the children first, so the list has no
		// rows.
		CheckRollActivity roll = Robolectric.buildActivity(CheckRollActivity.class).setup().get();
		assertEquals(0, ((ListView) roll.findViewById(R.id.qiandaolistview)).getCount());
	}

	@Test
	public void afternoonIsDepartureRollCallWithoutLeaveAndNotStored() throws Exception {
		// At 15:00 only departure mode is offered, and leave cannot be asked for.
		hourNow(15);
		CheckRollActivity roll = openFromHomeTab();
		assertFalse(roll.findViewById(R.id.ruyuandianming).isEnabled());
		assertTrue(((RadioButton) roll.findViewById(R.id.liyuandianming)).isChecked());
		assertEquals(View.INVISIBLE, rowOf(roll, "陈乐乐").findViewById(R.id.checkroll_qingjia).getVisibility());
		// Finishing with nothing marked reports that there is nothing to upload.
		assertEquals("没有上传数据或者已提交过数据", finish(roll));
		// The next finish reads the latest dialog, so this one must close first or its old text
		// would be read again.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		rowOf(roll, "陈乐乐").findViewById(R.id.checkroll_qiandao).performClick();
		assertEquals("数据上传完成", finish(roll));
		// A departure upload succeeds but, unlike an entry upload, leaves no rows in the local
		// roll-call table.
		assertEquals(0, new CheckRollDB(app).queryCheckRoll().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void portraitsAreDownloadedAndShownWithNoPortraitFolderYet() throws Exception {
		// The folder is emptied and removed so the screen has to create it again before saving
		// portraits; the relative path resolves against the test's working directory.
		File folder = new File("mnt/sdcard/lebaobei/img/portrait");
		File[] kept = folder.listFiles();
		for (int i = 0; kept != null && i < kept.length; i++) {
			kept[i].delete();
		}
		folder.delete();
		hourNow(9);
		CheckRollActivity roll = openFromHomeTab();
		String[][] children = { { "张小宝", "b2001.png" }, { "刘小美", "b2002.png" }, { "陈乐乐", "b2003.png" }, { "赵朵朵", "b2004.png" } };
		for (String[] child : children) {
			int served;
			// The served image's first pixel is read straight from the service and compared with
			// the one on screen, proving the row shows the downloaded picture. Native graphics
			// mode gives decoded bitmaps real pixels for this comparison.
			try (InputStream in = new URL("http://oa.school.example/Images/" + child[1]).openStream()) {
				served = BitmapFactory.decodeStream(in).getPixel(0, 0);
			}
			ImageView portrait = (ImageView) rowOf(roll, child[0]).findViewById(R.id.checkroll_headPortrait);
			TestSupport.waitUntil(() -> portrait.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) portrait.getDrawable()).getBitmap() != null
					&& ((BitmapDrawable) portrait.getDrawable()).getBitmap().getPixel(0, 0) == served);
			// Each portrait must also have been saved under its own file name in the recreated
			// folder.
			assertTrue(new File(folder, child[1]).isFile());
			com.lanronex.utils.HeaderUtilTest.oneJpeg(new File(folder, child[1]));
		}
	}
}
