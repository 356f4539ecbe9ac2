package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Raised when a key is not known to a lookup table.
 */
public class UnknownKeyException extends CJException
{
    /**
     * Checked, so every lookup caller must handle a missing key.
     */
    public UnknownKeyException(final String msg)
    {
        super(msg);
    }

    /**
     * Keeps the lookup's own failure as the cause.
     */
    public UnknownKeyException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
