// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.http;

/** The reply of a request: result is the body as a String, or the downloaded File. */
public class ResponseInfo<T> {
	/**
	 * This lacks xUtils 2's status code and headers.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
