package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when proxy data cannot be pasted into the database.
 */
public class PasteException extends CJException
{
    public PasteException(final String msg)
    {
        super(msg);
    }

    public PasteException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public PasteException(final Throwable cause)
    {
        super(cause);
    }
}
