/*
 * A runtime exception built from a message, with an extra package-private constructor that also
 * records a cause, so only this package can chain a cause.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CoreNodeModifyException extends CJRuntimeException
{
    public CoreNodeModifyException(final String msg)
    {
        super(msg);
    }

    CoreNodeModifyException(final String msg,
                            final Throwable cause)
    {
        super(msg, cause);
    }
}
