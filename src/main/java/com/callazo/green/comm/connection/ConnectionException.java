package com.callazo.green.comm.connection;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJException;

public class ConnectionException extends CJException {

	/**
	 * Creates a new ConnectionException with the associated error message.
	 *
	 * @param msg The ConnectionException message.
	 */
	public ConnectionException(String msg) {
		super(msg);
	}

	/**
	 * Creates a new ConnectionException with the associated error message and error number associated with the
	 * exception.
	 *
	 * @param errorNumber The error number associated with this ConnectionException.
	 * @param msg         The ConnectionException message.
	 */
	public ConnectionException(int errorNumber, String msg) {
		super(errorNumber, msg);
	}

	/**
	 * Creates a new ConnectionException with the associated error message and the cause.
	 */
	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Creates a new ConnectionException with the error number, message and cause.
	 */
	public ConnectionException(int errorNumber, String msg, Throwable cause) {
		super(errorNumber, msg, cause);
	}

	/**
	 * Logs an error for this exception if it has an error number.
	 *
	 * @param msg An extra message beyond the error number to inform the reader.
	 */
	public void logError(String msg) {
		int code = getErrorNumber();
		// Only exceptions that carry an error number of 0 or more are logged; one built without a
		// number is never logged here. The extra message is placed directly before the exception
		// message, with no separator.
		if (code > -1) {
			CommEnvironment.logError(getErrorNumber(), msg + getMessage());
		}
	}
}
