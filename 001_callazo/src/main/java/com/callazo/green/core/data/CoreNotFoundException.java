package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised when a node, attribute or other database item is not found.
 */
public class CoreNotFoundException extends CJException
{
    public CoreNotFoundException(final String msg)
    {
        super(msg);
    }

    public CoreNotFoundException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public CoreNotFoundException(final Throwable cause)
    {
        super(cause);
    }
}
