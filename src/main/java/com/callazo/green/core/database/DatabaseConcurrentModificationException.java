package com.callazo.green.core.database;

/**
 * Raised when a row changed in the database since it was read (optimistic update failed).
 */
public class DatabaseConcurrentModificationException extends DatabaseException
{
    /**
     * Used when the caller has nothing to add; the fixed text states the general case.
     */
    public DatabaseConcurrentModificationException()
    {
        super("The data was changed by another session since it was read");
    }

    /**
     * For a message that names the row or table.
     */
    public DatabaseConcurrentModificationException(final String msg)
    {
        super(msg);
    }
}
