package com.callazo.green.core.comm.connection;

/**
 * A connection could not be established (no address, no answer, invalid network number).
 */
public class ConnectionNotEstablishedException extends ConnectionException
{
    public ConnectionNotEstablishedException(String message)
    {
        super(message);
    }

    public ConnectionNotEstablishedException(int errorNumber, String message)
    {
        super(errorNumber, message);
    }

    /**
     * Keeps the lower-level failure as the cause, so its stack trace stays attached.
     */
    public ConnectionNotEstablishedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
