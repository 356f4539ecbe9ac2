package com.callazo.green.core.comm.connection;

/**
 * A connection cannot be changed or deleted while it is in use.
 */
public class ConnectionInUseException extends ConnectionException
{
    /**
     * Message only; no error number is passed.
     */
    public ConnectionInUseException(String message)
    {
        super(message);
    }
}
