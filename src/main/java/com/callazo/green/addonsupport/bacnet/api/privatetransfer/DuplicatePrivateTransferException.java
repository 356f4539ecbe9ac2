/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer;

public class DuplicatePrivateTransferException extends Exception
{
    public DuplicatePrivateTransferException(String s)
    {
        super(s);
    }

    public DuplicatePrivateTransferException(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
