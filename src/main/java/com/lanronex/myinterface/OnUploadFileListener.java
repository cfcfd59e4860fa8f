/*
 * Upload progress callbacks, each reporting the sid of the upload it concerns.
 */
package com.lanronex.myinterface;

public interface OnUploadFileListener {
	public void onStartUpload(String sid);
	public void onUploadDone(String sid);
	public void onUploadFail(String sid);
	public void onUploading(String sid);
}
