/*
 * Exercises the settings screen that a logged-in teacher reaches through "我" then "系统管理". It
 * covers the chat text size, stored in the chatSetting preferences and used by ChatActivity, and
 * clearing the cached picture folders and the chat tables. It also covers the sound and vibration
 * switches in the settings preferences and the version check. open stores the app object in the
 * app field, which sp and the preference reads need, so every test calls open first. Dialogs are
 * answered through their positive button, and then the main looper is idled so the work the click
 * posted runs.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.OutlineRecord;

@RunWith(RobolectricTestRunner.class)
public class MySettingsTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/**
	 * Set by open(); until then it is null.
	 */
	private LeBaoBeiApp app;

	/** The teacher logged in, "我" → "系统管理". */
	private MySettings open() throws Exception {
		app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class).setup().get();
		TestSupport.tap(table, "我");
		TestSupport.tap(table, "系统管理");
		Intent next = shadowOf(table).getNextStartedActivity();
		return Robolectric.buildActivity(MySettings.class, next).setup().get();
	}

	private static void confirm(String button) {
		// The positive button's label is checked before it is pressed, so a dialog with other
		// wording fails instead of being confirmed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so the toast and the deletions are visible to the
		// next assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private float chatTextSize() {
		// A new ChatActivity is built after the choice, so it must pick up the stored size. The
		// rid and rn extras are just enough to open it.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("rid", "1101").putExtra("rn", "张妈妈")).setup().get();
		return ((EditText) chat.findViewById(R.id.chat_edit_edittext)).getTextSize();
	}

	private float sp(int size) {
		// Converts sp to pixels with the app's display metrics, the unit getTextSize reports; for
		// example, at a scale of 1.5, 20 sp is 30 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
	}

	@Test
	public void chosenTextSizeIsStoredAndUsedByTheChatScreen() throws Exception {
		MySettings settings = open();
		TestSupport.tap(settings, "聊天字体大小");
		Intent next = shadowOf(settings).getNextStartedActivity();
		SettingTextSizeActivity size = Robolectric.buildActivity(SettingTextSizeActivity.class, next).setup().get();
		// "中" is checked before any choice. The three taps then store 12, 16 and 20 under
		// textsize, and the chat box must end at 20 sp.
		assertTrue(((RadioButton) size.findViewById(R.id.textsizenormal)).isChecked());
		SharedPreferences chatSetting = app.getSharedPreferences("chatSetting", 0);
		TestSupport.tap(size, "小");
		assertEquals(12, chatSetting.getInt("textsize", 0));
		TestSupport.tap(size, "中");
		assertEquals(16, chatSetting.getInt("textsize", 0));
		TestSupport.tap(size, "大");
		assertEquals(20, chatSetting.getInt("textsize", 0));
		assertEquals(sp(20), chatTextSize(), 0.01);
	}

	@Test
	public void clearingRemovesCachedPicturesAndChatRecords() throws Exception {
		MySettings settings = open();
		// The relative paths under mnt/sdcard/lebaobei resolve from the working directory. A file
		// in each img subfolder shows that clearing removes the files and the photo folder itself.
		File photo = new File("mnt/sdcard/lebaobei/img/photo/a.jpg");
		File portrait = new File("mnt/sdcard/lebaobei/img/portrait/u1001.png");
		photo.getParentFile().mkdirs();
		portrait.getParentFile().mkdirs();
		photo.createNewFile();
		portrait.createNewFile();
		TestSupport.tap(settings, "清除缓存");
		confirm("清除");
		assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
		assertFalse(photo.exists() || portrait.exists() || photo.getParentFile().exists());

		// One row in each of Chat, OutlineRecord and ChatHistory, so each empty table afterwards
		// proves it was cleared.
		Chat chat = new Chat();
		chat.set_id("c1");
		chat.setRId("1101");
		chat.setContent("你好");
		app.db.save(chat);
		OutlineRecord outline = new OutlineRecord();
		outline.set_id("o1");
		outline.setRId("1101");
		app.db.save(outline);
		ChatHistory history = new ChatHistory();
		history.setRid("1101");
		history.setRname("张妈妈");
		app.db.save(history);
		TestSupport.tap(settings, "清空聊天记录");
		confirm("清除");
		assertEquals("记录已删除", ShadowToast.getTextOfLatestToast());
		assertTrue(app.db.findAll(Chat.class).isEmpty());
		assertTrue(app.db.findAll(ChatHistory.class).isEmpty());
		assertTrue(app.db.findAll(OutlineRecord.class).isEmpty());
	}

	@Test
	public void soundAndVibrationChoicesAreSaved() throws Exception {
		MySettings settings = open();
		TestSupport.tap(settings, "提示音");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		((CheckBox) TestSupport.find(form, "声音")).setChecked(true);
		((CheckBox) TestSupport.find(form, "震动")).setChecked(false);
		// The choices are saved when the positive button is pressed. true for issound and false
		// for isshake are the opposite of the defaults given to getBoolean, so a missing key can't
		// pass.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences saved = app.getSharedPreferences("settings", 0);
		assertTrue(saved.getBoolean("issound", false));
		assertFalse(saved.getBoolean("isshake", true));
	}

	@Test
	public void versionCheckSaysLatestOrOffersTheNewOne() throws Exception {
		MySettings settings = open();
		TestSupport.tap(settings, "检查新版本");
		TestSupport.waitUntil(() -> "当前版本为最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// Lowering the installed versionName to 0.9 makes the second check offer an update. It
		// must show a dialog and no toast.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		ShadowToast.reset();
		TestSupport.tap(settings, "检查新版本");
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// After the reset, null means the second check showed no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		TestSupport.find(dialog.getWindow().getDecorView(), "确定").performClick();
		assertFalse(dialog.isShowing());
	}
}
