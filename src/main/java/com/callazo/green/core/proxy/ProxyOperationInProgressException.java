package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * Raised when another copy or paste is already running.
 */
public class ProxyOperationInProgressException extends CJException
{
    /**
     * This is checked, so callers starting a copy or paste must handle another one already
     * running.
     */
    public ProxyOperationInProgressException(final String msg)
    {
        super(msg);
    }
}
