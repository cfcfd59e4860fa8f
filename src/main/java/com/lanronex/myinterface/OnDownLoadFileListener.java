/*
 * Download progress callbacks keyed by sid; on success the finished Chat message is passed
 * instead.
 */
package com.lanronex.myinterface;

import com.lanronex.entrys.Chat;

public interface  OnDownLoadFileListener {
	public void onStartDownload(String sid);
	public void onDownloading(String sid);
	public void onDownloadSuccess(Chat message);
	public void onDownloadFail(String sid);
}
