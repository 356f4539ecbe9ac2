package com.callazo.green.core.proxy.library;

/**
 * Raised when an entry is not present in a library file.
 */
public class LibraryEntryNotFoundException extends LibraryException
{
    public LibraryEntryNotFoundException(final String msg)
    {
        super(msg);
    }

    public LibraryEntryNotFoundException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
