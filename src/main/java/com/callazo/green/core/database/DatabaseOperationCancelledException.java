package com.callazo.green.core.database;

/**
 * Raised when the user cancels a long database operation (migration, copy).
 */
public class DatabaseOperationCancelledException extends DatabaseException
{
    /**
     * A DatabaseException, so generic database handlers treat a cancel as a failure unless it is
     * caught first.
     */
    public DatabaseOperationCancelledException(final String msg)
    {
        super(msg);
    }

    public DatabaseOperationCancelledException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
