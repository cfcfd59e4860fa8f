/*
 * Sends notices from the main screen's sendnotice button through SendNoticeActivity and the
 * recipient choice in SendNoticeTypeActivity, then confirms through GetNoticeByUid that the
 * service lists them. The choice screen's result is handed back by hand with receiveResult,
 * because the two activities don't run together here. The tall screen lets the list lay out every
 * child, so rows can be found by name.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: every row of the lists is laid out
public class SendNoticeActivityTest {

	private LeBaoBeiApp app;
	private TableActivity table;

	/**
	 * Runs before every test, so each one gets its own fresh service, logged-in teacher and main
	 * screen.
	 */
	@Before
	public void service() throws Exception {
		TestSupport.freshService();
		app = TestSupport.teacher();
		table = Robolectric.buildActivity(TableActivity.class).setup().get();
		// The classmates load after the main screen is set up. The choice list and the picks below
		// need all 4 of them.
		TestSupport.waitUntil(() -> app.getClassmates().size() == 4);
	}

	/** The home tab's "sendnotice" opens the notice screen; title and content typed, "完成" opens the choice. */
	private SendNoticeActivity write(String title, String content) {
		table.findViewById(R.id.sendnotice).performClick();
		SendNoticeActivity notice = Robolectric.buildActivity(SendNoticeActivity.class,
				shadowOf(table).getNextStartedActivity()).setup().get();
		((EditText) notice.findViewById(R.id.sendnotice_title)).setText(title);
		((EditText) notice.findViewById(R.id.sendnotice_content)).setText(content);
		TestSupport.tap(notice, "完成");
		return notice;
	}

	/** The choice screen's result handed back to the notice screen, which sends it and closes. */
	private static void choose(SendNoticeActivity notice, ShadowActivity.IntentForResult choice, SendNoticeTypeActivity type, String title) {
		// The result code and intent that the choice screen set are delivered as if it had
		// finished, which makes the notice screen send and close.
		shadowOf(notice).receiveResult(choice.intent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
		// Waits for both the close and the service listing the title, so a screen that closes
		// without storing the notice fails.
		TestSupport.waitUntil(() -> notice.isFinishing() && listed(TestSupport.TEACHER_UID, title));
	}

	private static boolean listed(String uid, String title) {
		try {
			// The title is matched anywhere in the raw reply for the first page of 10 notices.
			return TestSupport.call("GetNoticeByUid", "uid", uid, "num", "10", "page", "1").contains(title);
		} catch (Exception e) {
			// listed declares no checked exception, so it can be used inside a waitUntil
			// condition; a failed call fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void classNoticeIsSentAndListedInClassNews() throws Exception {
		SendNoticeActivity notice = write("明天春游", "请带水壶\n和帽子");
		ShadowActivity.IntentForResult choice = shadowOf(notice).getNextStartedActivityForResult();
		assertEquals(SendNoticeTypeActivity.class.getName(), choice.intent.getComponent().getClassName());
		SendNoticeTypeActivity type = Robolectric.buildActivity(SendNoticeTypeActivity.class, choice.intent).setup().get();
		TestSupport.tap(type, "发送给全班");
		choose(notice, choice, type, "明天春游");

		ClassNewsActivity news = Robolectric.buildActivity(ClassNewsActivity.class).setup().get();
		TestSupport.waitUntil(() -> TestSupport.find(news.getWindow().getDecorView(), "明天春游") != null);
	}

	@Test
	public void emptyFieldsAndNoChildChosenAreRefusedThenChosenChildrenGetIt() throws Exception {
		SendNoticeActivity empty = write("", "");
		// showedToast searches every toast shown, not just the latest, so both empty-field
		// messages can be checked.
		assertTrue(ShadowToast.showedToast("标题不能为空"));
		assertTrue(ShadowToast.showedToast("内容不能为空"));
		assertNull(shadowOf(empty).getNextStartedActivity());

		SendNoticeActivity notice = write("体检通知", "周五体检");
		ShadowActivity.IntentForResult choice = shadowOf(notice).getNextStartedActivityForResult();
		SendNoticeTypeActivity type = Robolectric.buildActivity(SendNoticeTypeActivity.class, choice.intent).setup().get();
		TestSupport.tap(type, "发送给所选的人");
		// With no child ticked, the choice screen refuses to return.
		assertEquals("还没选择要发送的人呀", ShadowToast.getTextOfLatestToast());
		ListView children = (ListView) type.findViewById(R.id.sendnoticetype_classlist);
		for (String name : new String[] { "刘小美", "赵朵朵" }) {
			View row = TestSupport.find(children, name);
			((View) row.getParent()).findViewById(R.id.sendnoticetype_checkbox).performClick();
		}
		TestSupport.tap(type, "发送给所选的人");
		// The picked children's ids come back joined by a comma: 2002 and 2004 for the two names.
		assertEquals("2002,2004", shadowOf(type).getResultIntent().getStringExtra("idList"));
		choose(notice, choice, type, "体检通知");
		// The notice must also be listed under child 2004's own id, not only under the teacher's.
		assertTrue(listed("2004", "体检通知"));
	}

	@Test
	public void aChildWithoutAPortraitAddressIsListed() throws Exception {
		// An empty image address must not keep the child's row out of the list. The choice screen
		// is built with no intent here.
		app.getClassmates().get(0).setImageurl("");
		SendNoticeTypeActivity type = Robolectric.buildActivity(SendNoticeTypeActivity.class).setup().get();
		assertTrue(TestSupport.find(type.findViewById(R.id.sendnoticetype_classlist), app.getClassmates().get(0).getBabyname()) != null);
	}
}
