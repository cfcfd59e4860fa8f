/*
 * Checks the news detail screen. The title and HTML body come from the intent, the comment list is
 * loaded from the service, and comments are posted and then deleted by swipe, where only the
 * teacher's own comment can be removed. A swipe helper builds the leftward drag that opens a row's
 * menu. The second test recreates the activity to show that the intent's data still drives the
 * rebuilt screen.
 */
package com.lanronex.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.News;

@RunWith(RobolectricTestRunner.class)
public class ClassNewsItemActivityTest {

	/**
	 * The service is prepared once for both tests, so the second test sees whatever comments the
	 * first one leaves.
	 */
	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	/** Swipes the row at that position to the left and taps the first button of its menu. */
	static void swipeAndTapMenu(ListView list, int position) {
		// Runs pending main-thread work first so the rows are laid out and their positions are
		// current.
		shadowOf(Looper.getMainLooper()).idle();
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by it.
		ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
		// The press starts 10 px from the right edge at the row's vertical middle. Five 40 px
		// moves and a lift 200 px to the left make a quick leftward swipe.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x - 200, y, 0));
		// The row's second child is the menu area, and its first child is the button that gets
		// tapped.
		View button = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsTextAndCommentsShowACommentIsPostedAndOnlyOwnIsDeleted() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		// The reply wraps a JSON array. The text from the first '[' to the last ']' is parsed and
		// its first item used, so the intent carries the service's own id, title and encoded
		// content.
		String reply = TestSupport.call("GetNoticeByUid", "classid", "201", "num", "1", "page", "1");
		News news = new Gson().<ArrayList<News>>fromJson(reply.substring(reply.indexOf("["), reply.lastIndexOf("]") + 1),
				new TypeToken<ArrayList<News>>() {}.getType()).get(0);
		Intent intent = new Intent(app, ClassNewsItemActivity.class);
		intent.putExtra("id", news.getId());
		intent.putExtra("title", news.getStitle());
		intent.putExtra("content", news.getScontent());
		intent.putExtra("where", 0);
		ClassNewsItemActivity screen = Robolectric.buildActivity(ClassNewsItemActivity.class, intent).setup().get();
		assertEquals("夏季作息调整", ((TextView) screen.findViewById(R.id.news_title)).getText().toString());
		WebView web = (WebView) screen.findViewById(R.id.news_detaill_content);
		// The screen decodes the content and loads it into the web view as HTML.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>夏季作息调整，详情请留意班级群。</p>"));

		ListView list = (ListView) screen.findViewById(R.id.news_pinglun_list);
		TestSupport.tap(screen, "评论");
		TestSupport.waitUntil(() -> TestSupport.find(list, "刘爸爸:收到，谢谢老师") != null);

		TestSupport.tap(screen, "写评论");
		TestSupport.tap(screen, "发送");
		// An empty comment is refused with a toast, and nothing is sent.
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.news_comment_edittext)).setText("辛苦了");
		TestSupport.tap(screen, "发送");
		// A posted comment appears prefixed with the teacher's name, and the service stores it.
		TestSupport.waitUntil(() -> TestSupport.find(list, "王老师:辛苦了") != null);
		assertTrue(TestSupport.call("GetCommentInfoByInfoid", "infoid", "3012").contains("辛苦了"));

		// The new comment sits at row 0, so this swipe deletes it; the row goes and the service no
		// longer holds it.
		swipeAndTapMenu(list, 0);
		TestSupport.waitUntil(() -> "删除评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.call("GetCommentInfoByInfoid", "infoid", "3012").contains("辛苦了"));
		assertEquals(null, TestSupport.find(list, "王老师:辛苦了"));

		// Row 0 is now a parent's comment, so deleting is refused and it stays both on screen and
		// on the service.
		swipeAndTapMenu(list, 0);
		assertEquals("无法删除", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestSupport.find(list, "刘爸爸:收到，谢谢老师"));
		assertTrue(TestSupport.call("GetCommentInfoByInfoid", "infoid", "3012").contains("收到，谢谢老师"));
	}

	@Test
	public void aRecreatedScreenKeepsItsNewsAndShowsItsComments() throws Exception {
		Intent intent = new Intent(TestSupport.teacher(), ClassNewsItemActivity.class);
		intent.putExtra("id", "3012");
		intent.putExtra("title", "夏季作息调整");
		intent.putExtra("content", android.util.Base64.encodeToString("<p>作息</p>".getBytes("UTF-8"), 0));
		ActivityController<ClassNewsItemActivity> controller = Robolectric.buildActivity(ClassNewsItemActivity.class, intent).setup();
		// recreate() rebuilds the activity from the same intent, so the title and body must still
		// come from its extras.
		ClassNewsItemActivity screen = controller.recreate().get();
		assertEquals("夏季作息调整", ((TextView) screen.findViewById(R.id.news_title)).getText().toString());
		// The body is the Base64-decoded UTF-8 text, unchanged.
		assertEquals("<p>作息</p>", shadowOf((WebView) screen.findViewById(R.id.news_detaill_content)).getLastLoadDataWithBaseURL().data);
		TestSupport.tap(screen, "评论");
		TestSupport.waitUntil(() -> TestSupport.find(screen.findViewById(R.id.news_pinglun_list), "刘爸爸:收到，谢谢老师") != null);
	}
}
