/*
 * A checked exception that carries the version found in the database and the version expected,
 * along with a message and an optional cause. It extends Exception directly, so a catch of
 * DatabaseException does not catch it.
 */
package com.callazo.green.addonsupport.xdatabase;

public class DatabaseVersionMismatchException extends Exception
{
    private final int dbVersion;
    private final int expectedVersion;

    public DatabaseVersionMismatchException(String message, int dbVersion, int expectedVersion)
    {
        super(message);
        this.dbVersion = dbVersion;
        this.expectedVersion = expectedVersion;
    }

    public DatabaseVersionMismatchException(String message, int dbVersion, int expectedVersion, Throwable cause)
    {
        super(message, cause);
        this.dbVersion = dbVersion;
        this.expectedVersion = expectedVersion;
    }

    public int getDatabaseVersion()
    {
        return dbVersion;
    }

    public int getExpectedVersion()
    {
        return expectedVersion;
    }
}
