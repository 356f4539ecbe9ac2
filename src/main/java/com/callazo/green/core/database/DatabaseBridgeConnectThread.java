/*
 * Opens a JDBC connection on its own thread, retrying once a second while the bridge reports the
 * database unavailable or in an optional retry state. A connection the bridge finds not
 * failover-ready is closed and handled as a retryable failure. After the thread ends, callers read
 * getConn, and when that is null, getConnectionException for the last failure.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseBridgeConnectThread extends Thread {
  private static final CJTrace trace = new CJTrace(DatabaseBridgeConnectThread.class);

  /**
   * SQLState set on the exception that testAvailability throws.
   */
  static final String RETRY_STATE = "RETRY";

  private SQLException connectionException;
  private Connection conn;
  private final JdbcBridge bridge;
  private final Driver driver;
  private final String connString;
  private final String user;
  private final String passwd;

  public DatabaseBridgeConnectThread(JdbcBridge bridge, Driver driver, String connString, String user, String passwd) {
    super("Connect Thread");
    this.bridge = bridge;
    this.driver = driver;
    this.connString = connString;
    this.user = user;
    this.passwd = passwd;
  }

  public Connection getConn() {
    return conn;
  }

  public SQLException getConnectionException() {
    return connectionException;
  }

  @Override
  public void run() {
    // Exits with conn null and connectionException set when an error is not retryable, when the
    // TCPROJECTTYPE variable equals dockerdbtests, or when the one-second sleep is interrupted.
    while (conn == null) {
      try {
        if (trace.on) {
          trace.info("Database User:" + this.user);
        }
        Properties info = new Properties();
        if (this.user != null) {
          info.put("user", this.user);
        }

        if (this.passwd != null) {
          info.put("password", this.passwd);
        }
        conn = driver.connect(connString, info);        
        testAvailability();
      } catch (SQLException e) {
        connectionException = e;
       
       String teamCityProj = System.getenv("TCPROJECTTYPE");
		   if (teamCityProj == null || !teamCityProj.equalsIgnoreCase("dockerdbtests")) {
           if(bridge.isOptionalRetryState(connectionException) || !bridge.isDatabaseAvailable(connectionException)) {
             try {
               System.out.println("Unable to connect to database (database not available, SQL State:" + connectionException.getSQLState() + "). Retrying in 1 second ...");
               Thread.sleep(1000);
               continue;
             } catch (InterruptedException ignored) {
             }
           }
        }
      }
      return;
    }
  }

  /**
   * Closes and drops a connection the bridge rejects as not failover-ready, so the loop in run
   * handles it like any other SQLException.
   */
  private void testAvailability() throws SQLException {
    if(!bridge.isFailoverReady(conn)) {
      conn.close();
      conn = null;
      throw new SQLException("Database failover is not read only", RETRY_STATE);
    }
  }
}
