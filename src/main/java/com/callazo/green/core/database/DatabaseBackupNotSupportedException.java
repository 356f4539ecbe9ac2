package com.callazo.green.core.database;

/**
 * Raised when the database bridge cannot back up the database.
 */
public class DatabaseBackupNotSupportedException extends DatabaseException
{
    /**
     * Lets a caller tell "backup not offered" apart from a backup that failed.
     */
    public DatabaseBackupNotSupportedException(final String msg)
    {
        super(msg);
    }

    public DatabaseBackupNotSupportedException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
