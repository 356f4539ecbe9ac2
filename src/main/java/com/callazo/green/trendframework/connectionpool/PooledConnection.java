/*
 * Adapter contract: acquireConnection checks out one pooled JDBC connection, getJdbcConnection
 * exposes it, and close returns it, so it fits try-with-resources.
 */
package com.callazo.green.trendframework.connectionpool;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;

import java.sql.Connection;

public interface PooledConnection extends DatabaseConnectionAdapter, AutoCloseable
{
    DatabaseConnectionAdapter acquireConnection() throws DatabaseException, InterruptedException;

    Connection getJdbcConnection() throws DatabaseException;

    @Override
    void close() throws DatabaseException;

}
