package com.callazo.green.comm.bacnet.service;

import com.callazo.green.commbase.Buffer;

/**
 * A private transfer (request 119) that asks a gateway whether its cached values of a program
 * are fresh. The reply replaces the request buffer; when the answer is "stale" the caller asks
 * again after resetToOriginal, which puts the request data back and counts the retry.
 */
public class BACnetCcnHandshakeContainer extends BACnetPTContainer
{
    private final Buffer original;
    private int retryNumber = 0;

    public BACnetCcnHandshakeContainer(String sdevid, int serviceNumber, Buffer buffer, boolean confirmed)
    {
        super(sdevid, serviceNumber, buffer, confirmed);
        // A copy is kept because the reply replaces the buffer. Without it, a retry would send the
        // reply data instead of the request.
        this.original = buffer == null ? null : (Buffer) buffer.clone();
    }

    /**
     * @return how many times the request was sent again
     */
    public int getRetryNumber()
    {
        return retryNumber;
    }

    /**
     * Puts the request data back (an unread copy of it) for sending the request again, and
     * counts the retry.
     */
    public void resetToOriginal()
    {
        // Each retry gets its own copy, so reading it during sending leaves the kept original
        // unread for any later retry. A null original stays null.
        setBuffer(original == null ? null : (Buffer) original.clone());
        retryNumber++;
    }

    public String toString()
    {
        return super.toString() + " Retry=" + retryNumber;
    }
}
