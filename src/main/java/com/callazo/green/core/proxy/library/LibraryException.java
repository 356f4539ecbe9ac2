package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJException;

/**
 * Base of the exceptions raised by library (zip) handling.
 */
public class LibraryException extends CJException
{
    /**
     * Every library error is a CJException.
     */
    public LibraryException(final String msg)
    {
        super(msg);
    }

    public LibraryException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
