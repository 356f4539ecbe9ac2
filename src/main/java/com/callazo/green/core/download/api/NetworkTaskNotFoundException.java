package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

/**
 * Thrown by NetworkTaskController.getTask when no task matches the id. It carries a message and,
 * optionally, the underlying cause.
 */
public class NetworkTaskNotFoundException extends CJException {
	/**
	 * Constructs a new NetworkTaskNotFoundException.
	 *
	 * @param msg the message detailing the exception cause
	 */
	public NetworkTaskNotFoundException(final String msg) {
		super(msg);
	}

	/**
	 * Constructs a new NetworkTaskNotFoundException with a preceding message and a root cause.
	 *
	 * @param msg   the message detailing the exception cause
	 * @param cause the underlying exception from which this exception was converted
	 */
	public NetworkTaskNotFoundException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
