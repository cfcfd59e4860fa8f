// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	/**
	 * xUtils 2 has more constructors.
	 */
	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
