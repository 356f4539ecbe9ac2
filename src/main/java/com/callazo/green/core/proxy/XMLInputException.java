package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.LibraryInvalidException;

/**
 * Raised when proxy XML input (the structure of a library or clipping) is invalid.
 */
public class XMLInputException extends LibraryInvalidException
{
    /**
     * Because this extends LibraryInvalidException, callers that catch invalid libraries catch bad
     * XML too.
     */
    public XMLInputException(final String msg)
    {
        super(msg);
    }

    public XMLInputException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
