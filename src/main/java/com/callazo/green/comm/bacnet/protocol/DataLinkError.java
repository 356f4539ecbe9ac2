/*
 * Immutable record of a failure on one network: its number, a message and an optional cause, which
 * getException wraps so that a null cause reads as empty.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.Optional;

public class DataLinkError
{
    private int network;
    private String msg;
    private Exception e;

    public DataLinkError(int net, String msg, Exception e)
    {
        this.network = net;
        this.msg = msg;
        this.e = e;
    }

    public int getNetwork()
    {
        return network;
    }

    public String getErrorMessage()
    {
        return msg;
    }

    public Optional<Exception> getException()
    {
        return Optional.ofNullable(e);
    }
}
