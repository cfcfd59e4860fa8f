// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.exception;

/** A failed request: a reply that is not 2xx, or an I/O error. */
public class HttpException extends Exception {
	/**
	 * This lacks the status code from xUtils 2's getExceptionCode.
	 */
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
