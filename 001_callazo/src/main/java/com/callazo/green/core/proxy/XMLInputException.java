package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * Raised when proxy XML input is invalid.
 */
public class XMLInputException extends CJException
{
    public XMLInputException(final String msg)
    {
        super(msg);
    }

    public XMLInputException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
