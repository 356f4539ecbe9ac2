package com.callazo.green.core.proxy.library;

/**
 * Raised when a library file is not valid (corrupt, or from another product or version).
 */
public class LibraryInvalidException extends LibraryException
{
    /**
     * Also the base of XMLInputException and LibraryEntryNotFoundException.
     */
    public LibraryInvalidException(final String msg)
    {
        super(msg);
    }

    public LibraryInvalidException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
