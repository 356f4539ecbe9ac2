package com.callazo.green.core.data;

/**
 * Raised when a node has been deleted from the database.
 */
public class CoreNodeDeletedException extends CoreNotFoundException
{
    public CoreNodeDeletedException(final String msg)
    {
        super(msg);
    }

    public CoreNodeDeletedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
