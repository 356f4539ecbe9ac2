package com.callazo.green.core.comm.connection;

/**
 * A failure on a core field connection (connect, session or service setup). It is a
 * {@link com.callazo.green.comm.connection.ConnectionException}, so code of the comm layer that
 * catches that type also catches the core one; it adds the message-and-cause form.
 */
public class ConnectionException extends com.callazo.green.comm.connection.ConnectionException {

	public ConnectionException(String msg) {
		super(msg);
	}

	public ConnectionException(int errorNumber, String msg) {
		super(errorNumber, msg);
	}

	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ConnectionException(int errorNumber, String msg, Throwable cause) {
		super(errorNumber, msg, cause);
	}
}
