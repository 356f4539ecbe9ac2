package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;

/**
 * Unchecked exception raised when a copy or paste is cancelled by the user.
 */
public class ProxyOperationCancelledException extends CJRuntimeException
{
    /**
     * This is unchecked, so cancellation can pass through copy and paste methods that declare only
     * CopyException or PasteException.
     */
    public ProxyOperationCancelledException(final String msg)
    {
        super(msg);
    }
}
