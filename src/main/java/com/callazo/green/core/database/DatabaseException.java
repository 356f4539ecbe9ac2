package com.callazo.green.core.database;

import com.callazo.green.common.CJException;

/**
 * Checked exception raised by the database layer (bridges and the *DB classes).
 */
public class DatabaseException extends CJException
{
    /**
     * Base of the database layer's checked exceptions. Catching it also catches cancellation and
     * concurrent modification.
     */
    public DatabaseException(final String msg)
    {
        super(msg);
    }

    public DatabaseException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Wraps a lower-level failure without adding a message.
     */
    public DatabaseException(final Throwable cause)
    {
        super(cause);
    }
}
