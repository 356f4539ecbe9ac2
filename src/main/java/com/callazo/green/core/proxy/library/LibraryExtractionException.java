package com.callazo.green.core.proxy.library;

/**
 * Raised when an entry cannot be extracted from a library file.
 */
public class LibraryExtractionException extends LibraryException
{
    /**
     * Error while reading an entry, as opposed to an invalid library.
     */
    public LibraryExtractionException(final String msg)
    {
        super(msg);
    }

    public LibraryExtractionException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
