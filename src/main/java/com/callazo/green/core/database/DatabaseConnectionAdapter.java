package com.callazo.green.core.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

/** Adapter interface to abstract physical/direct connections from bridged connections */
public interface DatabaseConnectionAdapter {

  /**
   * Login to the database, pass user and passwd for system credentials
   *
   * @param dbInfo the database connection information
   * @param dbType the database type to connect to
   * @param timeout the established connection timeout
   * @throws SQLException if a database access error occurs
   */
  void establishConnection(DBInfo dbInfo, DBType dbType, int timeout)
    throws SQLException, InterruptedException;

  /**
   * Check to see if the connection is valid, and if not re-establish before returning
   *
   * @throws SQLException if recover or connection fails
   * @param dbType the dbType used so we know what type of error to throw
   * @param sql the sql to execute to verify the connection is active
   */
  boolean reestablishConnectionIfNeeded(DBType dbType, String sql) throws SQLException;

  /**
   * Returns the physical connection and starts a watchdog thread that times out after the specified interval.
   * If the connection takes longer than the allowed interval, SQLException is generated.
   *
   * @return the database connection
   * @param user the user name for requiring a connection
   * @param passwd the password used for credentials
   * @throws SQLException if a database access error occurs
   * @param timeout the timeout for establishing a connection in seconds
   */
  Connection getConnection(Driver driver, String connStr, String user, String passwd, int timeout)
    throws SQLException, InterruptedException;

  /**
   * Close the given connection
   *
   * @param dbType the database type to close
   * @throws SQLException if a database access error occurs
   */
  void close(DBType dbType)
    throws SQLException;

  /**
   * Returns the database connection
   *
   * @return the database connection
   * @throws SQLException if a database access error occurs
   */
  Connection getConnection()
    throws SQLException;

  /**
   * Login to given database
   *
   * @param type Database Type
   * @param dbInfo Database Information
   * @param asReadOnly Flag to connect with Read Only Access
   */
  void loginDB(DBType type, DBInfo dbInfo, boolean asReadOnly) throws SQLException;

  /**
   * Flag to indicate if this connection is read only
   *
   * @return true if read only
   */
  boolean isReadOnly();

  /**
   * @return the database information for this connection
   */
  DBInfo getDatabaseInfo();

  /**
   * Lookup a (possibly) prepared statement
   *
   * @param sql sql to search for
   * @return Statement that was found or null if not found
   */
  PreparedStatement findPreparedStatement(String sql);

  /**
   * Add a prepared statement (possibly found using findPreparedStatement
   *
   * @param sqlStatement sql to add
   * @param statement statement to use
   */
  void addPreparedStatement(String sqlStatement, PreparedStatement statement);

  /**
   * Clear any prepared statements
   */
  void clearPreparedStatements();

  /**
   * Get all of the prepared statements still registered with this connection
   *
   * @return Collection of prepared statements
   */
  Collection<PreparedStatement> findPreparedStatements();

  /**
   * Flag to indicate if {@link SimultaneousDatabaseReconnectMonitor} should be used, for
   * synchronizing reconnection attempts
   * @return true to use {@link SimultaneousDatabaseReconnectMonitor}
   */
  boolean isUseMonitor();

  /**
   * Close the active prepared statement.
   *
   * @param statement The Statement to close
   * @throws SQLException if a database access error occurs
   */
  void closeStatement(PreparedStatement statement) throws SQLException;
}
