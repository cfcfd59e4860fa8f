package com.lanronex.utils;

import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.AsyncTask;
import android.widget.TextView;

import com.lanronex.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageDownUtilTest {

	@Test
	public void downloadBrokenOffLeavesNoFileTakenAsCached() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> { // a picture of 1024 bytes whose connection drops after 100
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
							+ "x".repeat(100)).getBytes());
				} catch (Exception e) {
				}
			}).start();
			String name = "cut" + System.nanoTime() + ".png";
			ImageDownUtil.DownImSync task = new ImageDownUtil().new DownImSync(new TextView(RuntimeEnvironment.getApplication()), 60);
			task.execute("http://127.0.0.1:" + server.getLocalPort() + "/" + name);
			TestSupport.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			assertFalse(new File("mnt/sdcard/lebaobei/img/photo", name).exists());
		}
	}
}
