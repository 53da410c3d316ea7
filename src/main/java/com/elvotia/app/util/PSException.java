/*
 * The app's checked exception; when it wraps a cause that has no message, it uses the cause's
 * toString instead.
 */
package com.elvotia.app.util;

public class PSException extends Exception {

	public PSException(String message) {
		super(message);
	}

	public PSException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public PSException(String message, Throwable cause) {
		super(message, cause);
	}
}
