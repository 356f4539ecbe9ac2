/*
 * The version mismatch raised when the named schema is missing; both of its version numbers are
 * set to -1.
 */
package com.callazo.green.addonsupport.xdatabase;

public class DatabaseSchemaNotFoundException extends DatabaseVersionMismatchException
{
    private final String dbName;

    public DatabaseSchemaNotFoundException(String dbName)
    {
        super("Database (schema) named " + dbName + " was not found", -1, -1);
        this.dbName = dbName;
    }

    public String getDatabaseName()
    {
        return dbName;
    }
}
