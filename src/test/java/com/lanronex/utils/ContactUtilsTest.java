/*
 * Tests that a contact request reports its outcome to the handler exactly once, with
 * GETCONTACT_SUCCESS.
 */
package com.lanronex.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanronex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {

	@Test
	public void loadedFriendsAreReportedOnlyAsLoaded() throws Exception {
		TestSupport.freshService();
		final List<Integer> got = new ArrayList<Integer>();
		ContactUtils.RequestContact("http://service.example/LBBService.asmx/GetUserrelation?uid=" + TestSupport.TEACHER_UID,
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						got.add(msg.what);
					}
				});
		TestSupport.waitUntil(() -> !got.isEmpty());
		// The list must hold that one value and nothing else, so a second or a failure message
		// would fail the test.
		assertEquals(List.of(ContactUtils.GETCONTACT_SUCCESS), got);
	}
}
