/*
 * Unchecked exception with a message and an optional cause, so it can be thrown without being
 * declared.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer;

public class MissingPrivateTransferException extends RuntimeException
{
    public MissingPrivateTransferException(String s)
    {
        super(s);
    }

    public MissingPrivateTransferException(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
