package com.callazo.green.core.proxy.library;

/**
 * Raised when a library file cannot be written.
 */
public class LibraryCreationException extends LibraryException
{
    /**
     * Error while writing, as opposed to an invalid library.
     */
    public LibraryCreationException(final String msg)
    {
        super(msg);
    }

    public LibraryCreationException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
