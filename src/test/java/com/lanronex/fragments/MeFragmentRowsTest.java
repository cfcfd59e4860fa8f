/*
 * Tests that the "我" tab of TableActivity shows the teacher's name and portrait, and that each of
 * its five rows starts the matching activity. The portrait check reuses
 * IndexFragmentTest.showsPicture, and each started intent must also resolve through the package
 * manager.
 */
package com.lanronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;
import com.lanronex.activitys.ChangePwdActivity;
import com.lanronex.activitys.ContactsActivity;
import com.lanronex.activitys.FeedBackActivity;
import com.lanronex.activitys.MeInformation;
import com.lanronex.activitys.MySettings;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeFragmentRowsTest {

	@BeforeClass
	public static void service() throws Exception {
		TestSupport.freshService();
	}

	@Test
	public void nameAndPortraitShowAndEachRowOpensItsScreen() throws Exception {
		LeBaoBeiApp app = TestSupport.teacher();
		TableActivity table = Robolectric.buildActivity(TableActivity.class, new Intent(app, TableActivity.class)).setup().get();
		// The rows only exist once the "我" tab has been tapped.
		TestSupport.tap(table, "我");
		assertNotNull(TestSupport.find(table.getWindow().getDecorView(), "王老师"));
		ImageView portrait = (ImageView) table.findViewById(R.id.userheader);
		// The portrait loads asynchronously, so the test polls with the same colour check used for
		// the index tab.
		TestSupport.waitUntil(() -> IndexFragmentTest.showsPicture(portrait, "u1001.png"));

		// rows and screens pair by index, and each tap's intent is consumed by
		// getNextStartedActivity before the next tap.
		String[] rows = { "通讯录", "个人资料", "修改密码", "系统管理", "意见反馈" };
		Class<?>[] screens = { ContactsActivity.class, MeInformation.class, ChangePwdActivity.class,
				MySettings.class, FeedBackActivity.class };
		for (int i = 0; i < rows.length; i++) {
			TestSupport.tap(table, rows[i]);
			Intent next = shadowOf(table).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertNotNull(screens[i].getName(), app.getPackageManager().resolveActivity(next, 0));
		}
	}
}
