/*
 * Tests DownLoadFileUtil. It fetches an uploaded file by its address into the photo folder and
 * reports start and success to the listener. The Chat passed to onDownloadSuccess carries the
 * local path as its content.
 */
package com.lanronex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanronex.TestSupport;
import com.lanronex.entrys.Chat;
import com.lanronex.myinterface.OnDownLoadFileListener;

@RunWith(RobolectricTestRunner.class)
public class DownLoadFileUtilTest {

	@Test
	public void downloadsTheStoredFileByItsIdIntoThePhotoFolder() throws Exception {
		TestSupport.freshService();
		// The random content keeps a file left over from an earlier run from matching.
		byte[] picture = ("picture " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
		String url = TestSupport.upload("dl-test.jpg", picture);

		final List<String> started = new ArrayList<String>();
		final List<Chat> done = new ArrayList<Chat>();
		DownLoadFileUtil util = DownLoadFileUtil.getInstance();
		util.setDownLoadFileListener(new OnDownLoadFileListener() {
			public void onStartDownload(String sid) {
				started.add(sid);
			}

			public void onDownloading(String sid) {
			}

			public void onDownloadSuccess(Chat message) {
				done.add(message);
			}

			// Failures go into the same list as starts, so "[下载开始]" proves exactly one start and
			// no failure.
			public void onDownloadFail(String sid) {
				started.add(sid);
			}
		});
		Chat chat = new Chat();
		chat.setContent(url);
		util.downLoadFile(chat);
		TestSupport.waitUntil(() -> !done.isEmpty());

		assertEquals("[下载开始]", started.toString());
		File file = new File(done.get(0).getContent());
		try {
			assertTrue(file.getPath().endsWith(".jpg"));
			// The relative path resolves against the working directory, and the file keeps its
			// extension.
			assertEquals(new File("mnt/sdcard/lebaobei/img/photo").getAbsoluteFile(), file.getParentFile());
			assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
		} finally {
			// The file is deleted even if an assertion fails, so later runs start clean.
			file.delete();
		}
	}
}
