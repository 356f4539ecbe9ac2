package com.callazo.launcher;

/**
 * Thrown when a launcher cannot build or start what it was asked to run.
 */
public class LaunchException extends Exception {
	public LaunchException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as a malformed class path URL.
	 */
	public LaunchException(String message, Throwable cause) {
		super(message, cause);
	}
}
