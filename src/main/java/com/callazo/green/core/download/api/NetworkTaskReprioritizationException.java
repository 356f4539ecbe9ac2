package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

/**
 * Thrown when tasks cannot be reordered, for example by a priority strategy. It carries a message
 * and, optionally, the underlying cause.
 */
public class NetworkTaskReprioritizationException extends CJException {
	/**
	 * Constructs a new NetworkTaskReprioritizationException.
	 *
	 * @param msg the message detailing the exception cause
	 */
	public NetworkTaskReprioritizationException(final String msg) {
		super(msg);
	}

	/**
	 * Constructs a new NetworkTaskReprioritizationException with a preceding message and a root cause.
	 *
	 * @param msg   the message detailing the exception cause
	 * @param cause the underlying exception from which this exception was converted
	 */
	public NetworkTaskReprioritizationException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
