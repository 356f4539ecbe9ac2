package com.callazo.green.core.database;

import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reference-counted wrapper around one physical connection; logins after the first only bump the
 * count, and the last close releases it through the bridge.
 */
public class DatabaseBridgeConnectionAdapterImpl implements DatabaseConnectionAdapter {
  private static final CJTrace trace = new CJTrace(DatabaseBridgeConnectionAdapterImpl.class);

  protected Connection conn;
  private final JdbcBridge bridge;
  private final SimultaneousDatabaseReconnectMonitor reconnectMonitor = new SimultaneousDatabaseReconnectMonitor();
  private boolean connectStatus = false;
  private int openCount = 0;
  protected boolean readOnly;
  protected DBInfo databaseInfo;

  // Variable used for maintaining the list of PreparedStatements that have been prepared for transactions.
  // By default the map is empty. PreparedStatements can be added via addPreparedStatement().
  private final Map<String, PreparedStatement> preparedStatementMap = new HashMap<>();

  public DatabaseBridgeConnectionAdapterImpl(JdbcBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public boolean isUseMonitor() {
	return bridge.isUseMonitor();
  }

  @Override
  public DBInfo getDatabaseInfo() {
    return databaseInfo;
  }

  @Override
  public void establishConnection(DBInfo dbInfo, DBType dbType, int timeout) throws SQLException, InterruptedException {

    // The driver is chosen from the converted connection string, not from the DBInfo driver name.
    String connectStr = DatabaseProperties.convertConnString(dbInfo, dbType);

    try {
      JdbcDriverLoader driverLoader = new JdbcDriverLoader();
      Driver driver = driverLoader.loadDriver(connectStr, DatabaseProperties.getProperties());
      conn = getConnection(driver, connectStr, dbInfo.getUser(), dbInfo.getPassword(), timeout);

      // Do not allow a connection to a read-only database if write access is expected
      if (conn.isReadOnly() && !this.isReadOnly()) {
        throw new SQLException("Database does not have write permission");
      }
      if (!conn.isReadOnly() && this.isReadOnly()) {
        try {
          conn.setReadOnly(true);
        } catch (SQLException e) {
          //ignored
        }
      }

      try {
        // Transactions are committed explicitly by callers; PostgreSQL bridges tolerate a failure
        // here.
        conn.setAutoCommit(false);
      } catch (SQLException e) {
        // ignore SQLException emitted by the PostgreSQL JDBC Driver
        if (!(bridge instanceof PostgreSQLBridge)) {
          throw e;
        }
      }
  

      
      if (trace.general) {
        trace.info("login: Connected to " + dbInfo.getConnStr() + " database");
      }
    } catch (DriverNotLoadedException e) {
      throw new SQLException(e.getMessage(), e);
    } catch (SQLException e) {
      try {
        bridge.closeInternal();
      } catch (SQLException ignored) {
      }
      throw e;
    }
  }

  @Override
  public boolean reestablishConnectionIfNeeded(DBType dbType, String sql) throws SQLException {
    try {
      bridge.acquireMonitor();
      if (openCount == 0) return false;
      String message = "Unable to reestablish " + dbType + " database connection.";
      try {
        //If the locking thread is the current thread we have entered a circular dependancy chain (i.e. the re-establish code has failed and is being called again)
        if (reconnectMonitor.getLockingThread() == Thread.currentThread()) {
          throw new SQLException(message);
        } else
        //obtain the reconnect monitor to ensure we don't multiple threads attempting to re-connect at the same time. If another thread has acquired ownership of the monitor
        //We will wait until they are finished before continuing. This ensures that if multiple threads have received invalid connection exceptions, that we will only attempt to repair the connection
        //1 time
        if (reconnectMonitor.acquire()) {
          try {
            //we were waiting, and another thread re-obtained the connection, return true -- meaning that we have reconnected too (even though we didn't do the physical reconnect)
            if (connectStatus) {
              return true;
            } else {
              String logMessage = ("Critical problem occurred on " + new Date() + ":  " + message);
              System.err.println(logMessage);
              throw new SQLException(message);
            }
          } finally {
            reconnectMonitor.release();
          }
        }
      } catch (InterruptedException e) {
        throw new SQLException("Thread Interrupted while waiting for " + dbType + " database reconnect.");
      }
      try {
        //verify that the connection is still alive, this will handle changes mode in other threads
        if (isConnected(dbType, sql)) {
          return false;
        }
        try {
          bridge.closeInternal();
        } catch (SQLException ignored) {
        }
        //reestablish the connection, if it is re-established return true;
        try {
          connectStatus = reconnect(dbType);
          if (connectStatus) {
            return true;
          }
        } catch (InterruptedException e) {
          connectStatus = false;
        }
        String logMessage = ("Critical problem occurred on " + new Date() + ":  " + message);
        System.err.println(logMessage);
        throw new SQLException(message);
      } finally {
        // Released here in all paths, including the early false return.
        reconnectMonitor.release();
      }
    } finally {
      bridge.releaseMonitor();
    }
  }

  @Override
  public void loginDB(DBType type, DBInfo dbInfo, boolean asReadOnly) throws SQLException {
    if (trace.verbose) {
      trace.info("Entering loginDB() method");
    }
    // Nested logins share the existing connection and ignore the new dbInfo and read-only flag.
    if (openCount > 0) {
      openCount++;
      return;
    }
    readOnly = asReadOnly;
    try {
      establishConnection(dbInfo, type, bridge.getDatabaseEstablishConnectionTimeout());
    } catch (InterruptedException e) {
      throw new SQLException("Interrupted while logging into database");
    }
    openCount++;
    databaseInfo = dbInfo;
    if (trace.verbose) {
      trace.info("Exiting loginDB() method");
    }
  }

  @Override
  public void close(DBType dbType) throws SQLException {
    if (openCount == 0) {
      // already closed
      return;
    }

    // The locking thread is interrupted so a reconnect in progress stops once the last user has
    // gone.
    if (--openCount <= 0) {
      bridge.close(dbType);
      reconnectMonitor.interruptLockingThread();
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    if (conn == null) {
      throw new SQLException("The connection has not been opened.");
    }
    return conn;
  }

  @Override
  public Connection getConnection(Driver driver, String connStr, String user, String passwd, int timeout) throws SQLException, InterruptedException {
    if (trace.detail) {
      trace.info("Driver Version :" + driver.getMajorVersion() + "." + driver.getMinorVersion());
      trace.info("Driver JDBC Compliant ?" + driver.jdbcCompliant());
    }

    DatabaseBridgeConnectThread connectThread = new DatabaseBridgeConnectThread(bridge, driver, connStr, user, passwd);
    connectThread.start();

    try {
      // timeout is in seconds; 30 gives a 30000 ms join.
      connectThread.join(timeout * 1000);
    }
    finally {
      if (connectThread.isAlive()) {
        if (trace.verbose) {
          trace.info("Join expired, Thread alive, interrupting " + connectThread.getName());
        }

        connectThread.interrupt();

        try {
          connectThread.join(1000);
        } catch (InterruptedException e) {
          //ignored
        }

        if (connectThread.isAlive()) {
          if (trace.verbose) {
            trace.info("Interrupt failed. Stopping " + connectThread.getName());
          }
          connectThread.stop();
        }
      }
    }
    if (connectThread.getConn() == null) {
      if (connectThread.getConnectionException() != null) {
        throw connectThread.getConnectionException();
      } else {
        throw new SQLException("Timed out connecting to core database");
      }
    }
    return connectThread.getConn();
  }

  /**
   * Runs sql as a liveness probe; any SQLException is logged and reported as disconnected rather
   * than thrown.
   */
  private boolean isConnected(DBType dbType, String sql) {
    Statement stmt = null;
    try {
      try {
        if (conn.isClosed()) return false;
        stmt = conn.createStatement();
        stmt.executeQuery(sql);
        return true;
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    } catch (SQLException e) {
      String msg = "Invalid " + dbType + " database connection. Attempting to reconnect ...";
      bridge.getSystemLogger().logCriticalMessage(1015, msg, e.getMessage(), false);
      return false;
    }
  }

  /**
   * Retries every retryInterval seconds for up to retryDuration seconds, with both raised to at
   * least 20.
   */
  private boolean reconnect(DBType dbType) throws InterruptedException {
    // Determines how often to retry reconnecting to the database
    int retryInterval = bridge.getDatabaseReconnectInterval();
    // Determines how long to keep retrying to reconnect to the database before giving up
    int retryDuration = bridge.getDatabaseReconnectTimeout();

    if (retryInterval < 20) {
      retryInterval = 20;
    }
    if (retryDuration < 20) {
      retryDuration = 20;
    }

    CJTimer timer = new CJTimer(retryDuration, TimeUnit.SECONDS);

    while (!timer.expired()) {
      try {
        establishConnection(databaseInfo, dbType, retryInterval);
        String msg = "Reestablished " + dbType + " database connection.";
        bridge.getSystemLogger().logCriticalMessage(1015, msg, "Successfully reconnected to the database", false);
        return true;
      } catch (SQLException ex) {
        String message = "Exception reestablishing " + dbType + " database connection.";
        String logMessage = ("Critical problem occurred on " + new Date() + ":  " + message + "\n    details: " + ex.getMessage());
        System.err.println(logMessage);

        // Sleep for retry interval, unless time left till expire is less
        int remainingTime = (int) timer.remaining(TimeUnit.SECONDS);
        // Stops a second before expiry; with 25 s left and a 20 s interval it sleeps 20, with 5 s
        // left it sleeps 4, and with 1 s or less it gives up.
        int sleepTime = remainingTime < retryInterval ? remainingTime - 1 : retryInterval;
        if (sleepTime <= 0) {
          return false;
        }
        Thread.sleep(sleepTime * 1000);
      }
    }
    return false;
  }

  @Override
  public PreparedStatement findPreparedStatement(String sql) {
    return preparedStatementMap.get(sql);
  }

  @Override
  public void addPreparedStatement(String sql, PreparedStatement ps) {
    preparedStatementMap.put(sql, ps);
  }

  @Override
  public void clearPreparedStatements() {
    preparedStatementMap.clear();
  }

  @Override
  public Collection<PreparedStatement> findPreparedStatements() {
    return preparedStatementMap.values();
  }

  @Override
  public void closeStatement(PreparedStatement ps) throws SQLException {
    // do nothing
  }
}
