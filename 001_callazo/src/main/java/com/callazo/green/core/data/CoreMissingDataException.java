package com.callazo.green.core.data;

/**
 * Raised when data that a node needs (blob, connection or extent data) is missing from the database.
 */
public class CoreMissingDataException extends CoreDatabaseException
{
    public CoreMissingDataException(final String msg)
    {
        super(msg);
    }

    public CoreMissingDataException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
