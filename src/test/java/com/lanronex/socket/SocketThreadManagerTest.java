/*
 * Tests SocketThreadManager against the local service. A login frame is sent, and the reply comes
 * back as a broadcast with a "response" extra while the handler is given what 1. After the service
 * is restarted and the out-of-service flag is set, the next send reconnects, gets its reply and
 * clears the flag. NetManager.init must run first; the test shows it sets LeBaoBeiApp.isConnet.
 */
package com.lanronex.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SocketThreadManagerTest {

	/**
	 * The frame is a run of marker:value fields with no separators between them, the same form
	 * ChatUtils parses.
	 */
	private static final byte[] LOGIN = "sid:1001sn:王老师rid:110rn:服务器c:logintoken:type:".getBytes();

	@Test
	public void framesAreSentRepliesBroadcastAndLostConnectionReconnectsOnNextSend() throws Exception {
		TestSupport.freshService();
		Context app = RuntimeEnvironment.getApplication();
		final List<String> replies = new ArrayList<String>();
		// The receiver is registered before the first send, so the reply broadcast cannot be
		// missed.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getStringExtra("response"));
			}
		}, new IntentFilter("com.lanronex.socket.BC"));
		final List<Integer> sent = new ArrayList<Integer>();
		// The handler runs on the main looper and records only the what of each message.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				sent.add(msg.what);
			}
		};
		NetManager.instance().init(app);
		assertTrue(LeBaoBeiApp.isConnet);
		SocketThreadManager.sharedInstance().sendMsg(LOGIN, handler);
		TestSupport.waitUntil(() -> replies.size() == 1);
		assertEquals("send: ok", replies.get(0));
		// A what of 1 is the value the handler receives after the first send.
		assertEquals(Integer.valueOf(1), sent.get(0));

		// Restarting the service breaks the open connection, and the sleep gives the client time
		// to notice.
		TestSupport.freshService();
		Thread.sleep(300);
		LeBaoBeiApp.isOutSercive = true;
		// With isOutSercive set, this send must reconnect before writing, and the test then shows
		// the flag cleared again.
		SocketThreadManager.sharedInstance().sendMsg(LOGIN, handler);
		TestSupport.waitUntil(() -> replies.size() == 2);
		assertEquals("send: ok", replies.get(1));
		assertFalse(LeBaoBeiApp.isOutSercive);
	}
}
