package com.callazo.green.core.proxy;

/**
 * Raised when a copy or paste is cancelled by the user.
 */
public class ProxyOperationCancelledException extends PasteException
{
    public ProxyOperationCancelledException(final String msg)
    {
        super(msg);
    }
}
