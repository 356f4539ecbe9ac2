package com.callazo.green.core.comm.connection;

/**
 * No low level connection resource (e.g. modem) is free, and no connection of the user could be closed to free one.
 */
public class OutOfConnectionResources extends ConnectionException
{
    /**
     * Fixed message, so callers need not build one.
     */
    public OutOfConnectionResources()
    {
        super("No connection resources available");
    }

    public OutOfConnectionResources(String message)
    {
        super(message);
    }
}
