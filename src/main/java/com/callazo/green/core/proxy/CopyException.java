package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when database nodes cannot be copied into proxy data.
 */
public class CopyException extends CJException
{
    public CopyException(final String msg)
    {
        super(msg);
    }

    public CopyException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public CopyException(final Throwable cause)
    {
        super(cause);
    }
}
