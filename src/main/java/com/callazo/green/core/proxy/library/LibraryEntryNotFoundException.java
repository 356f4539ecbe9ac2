package com.callazo.green.core.proxy.library;

/**
 * Raised when an entry is not present in a library file (the library is not valid for its use).
 */
public class LibraryEntryNotFoundException extends LibraryInvalidException
{
    /**
     * A subclass of LibraryInvalidException, so handlers for invalid libraries catch it too.
     */
    public LibraryEntryNotFoundException(final String msg)
    {
        super(msg);
    }

    public LibraryEntryNotFoundException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
