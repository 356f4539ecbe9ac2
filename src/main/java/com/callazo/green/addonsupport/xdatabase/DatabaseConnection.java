package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends AutoCloseable so it works in try-with-resources; the override of close throws no checked
 * exception.
 */
public interface DatabaseConnection extends AutoCloseable
{
    /**
     * The task gets only read access, and its result is passed back as is, possibly null.
     */
    @Nullable
    <T> T runQuery(@NotNull QueryTask<T> task) throws DatabaseException;

    void runUpdate(@NotNull UpdateTask task) throws DatabaseException;

    void execute(@NotNull Update... updates) throws DatabaseException;

    /**
     * Returns the generated key for an auto-increment table, or null otherwise.
     */
    @Nullable
    Number execute(@NotNull Insert insert) throws DatabaseException;

    /**
     * The batch form returns no generated keys.
     */
    void execute(@NotNull Insert... inserts) throws DatabaseException;

    @NotNull
    DatabaseInfo getDatabaseInfo();

    /**
     * Closes this resource, relinquishing any underlying resources.
     * This method is invoked automatically on objects managed by the
     * {@code try}-with-resources statement.
     *
     */
    @Override
    void close();

    /**
     * This will copy the current database to a new database located at the specified connectionInfo.
     * While it is copying, status messages will be provided if the caller provides a listener.
     *
     * @param connectionInfo the connection info for the new target database.
     * @param listener an optional message listener for status messages. If this parameter is non-null, then
     *                 status messages will be sent to the provided listener as the copy progresses.
     * @return A DatabaseConnection instance referencing the newly copied database.
     * @throws DatabaseException wraps any number of potential failures.
     */
    @NotNull
    DatabaseConnection copyTo(@NotNull DatabaseConnectionInfo connectionInfo, @Nullable DatabaseCopyMessageListener listener) throws DatabaseException;
}
