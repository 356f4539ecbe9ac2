package com.callazo.green.core.data;

/**
 * Thrown to indicate an attempt to open a database that does not exist.
 *
 */
public class DatabaseNotFoundException extends CoreDatabaseException
{
    /**
     * Thrown when the database to open does not exist.
     */
    public DatabaseNotFoundException(String reason)
    {
        super(reason);
    }

    public DatabaseNotFoundException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
