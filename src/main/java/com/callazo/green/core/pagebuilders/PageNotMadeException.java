package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A display page (JSP/HTML) could not be built from its source.
 */
public class PageNotMadeException extends CJException
{
    public PageNotMadeException(String message)
    {
        super(message);
    }

    public PageNotMadeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
