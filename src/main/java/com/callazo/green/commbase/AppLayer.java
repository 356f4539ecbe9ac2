package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;

/**
 * Base application layer of a protocol stack, on top of its network layer.
 */
public abstract class AppLayer
{
    /**
     * Does nothing by default; subclasses override init and close as needed.
     */
    protected void init()
    {
    }

    public void close()
    {
    }

    /**
     * Sends a request that expects no answer.
     */
    public abstract void sendUnconfirmed(Packet packet) throws CommException;
}
