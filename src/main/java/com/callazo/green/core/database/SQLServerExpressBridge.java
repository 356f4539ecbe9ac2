/*
 * Manages SQL Server Express databases that live as data and log files in a system directory,
 * attaching and detaching them through a separate connection to the master database. setupDB
 * clears any leftover database of the same name, creates a fresh one on the files, sets its
 * options and detaches it again. loginDB attaches the database before the inherited login. close
 * runs the inherited close and then detaches. Each of these opens its own master connection via
 * connectToMaster and closes it with try-with-resources.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLServerExpressBridge extends SQLServerBridge
{

    private static final CJTrace trace = new CJTrace(SQLServerExpressBridge.class);

    /**
     * setupDB tolerates this error code with state S1000 when its initial attach or drop fails;
     * any other code with a non-null state is rethrown.
     */
    private final int DATAFILE_DOES_NOT_EXIST = 5120;
    /**
     * attachDatabase treats this code with state S1000 as the database being already attached.
     */
    private final int DATAFILE_ALREADY_ATTACHED = 1801;

    String getType()
    {
        return "SQLServerExpress";
    }

    private String getDetachSql(String dbName)
    {
        // Lists the host process of every session holding a lock in the named database; canDetach
        // reads an empty result as "free to detach".
        return "select sys.dm_exec_sessions.host_process_id from sys.databases, sys.dm_tran_locks, " +
            "sys.dm_exec_sessions where sys.databases.name='"+dbName+"' and " +
            "sys.databases.database_id=sys.dm_tran_locks.resource_database_id and " +
            "sys.dm_exec_sessions.session_id=sys.dm_tran_locks.request_session_id";
    }

    /**
     * Because this returns false, UpgradeDBHelper skips the CJ_LOCK table when computing upgrade
     * data.
     */
    @Override
    public boolean usesDatabaseLocking()
    {
        return false;
    }

    public void setupDB(DBType type, DBInfo dbInfo) throws SQLException
    {
        try (Connection masterDBConn = connectToMaster()) {
            File systemDir = DatabaseProperties.getSystemRootDir(dbInfo.getSystemDir());

            String dbType = type.toString().toLowerCase();
            String dbName = getDatabaseName(systemDir.getName(), dbType);
            // Hyphenated names are bracketed for the Drop, Create and Alter statements, for
            // example sys-a_main becomes [sys-a_main]; the sp_ procedure calls take the plain name
            // inside quotes instead.
            String newDBName = dbName.indexOf('-') != -1 ? '[' + dbName + ']' : dbName;
            File dataFile = getDataFile(systemDir, dbType);
            File logFile = getLogFile(systemDir, dbType);

            try {
                // Attaching and then dropping removes a database left over from an earlier setup,
                // so Create below does not clash; readonly false means an already attached copy is
                // detached and reattached first.
                attachDatabase(masterDBConn, dbName, dataFile.getAbsolutePath(), logFile.getAbsolutePath(), false);

                executeUpdate(masterDBConn, "Drop Database " + newDBName);
            } catch (SQLException e) {
                String sqlState = e.getSQLState();
                int errorCode = e.getErrorCode();
                // A null SQLState is also swallowed; in both swallowed cases setup goes on to
                // Create.
                if (sqlState != null && (!sqlState.equals("S1000") || errorCode != DATAFILE_DOES_NOT_EXIST)) {
                    // This is not what we expected, so it may be something else gone wrong
                    if (trace.on) {
                        trace.error("Unable to attach/drop database. SQLState:" + sqlState + ", ErrorCode:" + errorCode, e);
                    }
                    throw e;
                }
            }

            // The logical file names are the lowercased type plus _data and _log; the physical
            // paths are the .mdf and .ldf files in the system directory.
            executeUpdate(masterDBConn, "Create Database " + newDBName + " on " +
                    "(Name=" + dbType + "_data, FileName='" + dataFile.getAbsolutePath() + "') log on " +
                    "(Name=" + dbType + "_log, FileName='" + logFile.getAbsolutePath() + "')");
            executeUpdate(masterDBConn, "Alter Database " + newDBName + " Set AUTO_SHRINK ON, RECOVERY SIMPLE");
            // After the detach, only the files remain; loginDB attaches them when the database is
            // used.
            executeUpdate(masterDBConn, "exec sp_detach_db '" + dbName + "'");
            if (trace.general) {
                trace.info("Successfully created database \"" + dbName + "\". Datafile :" +
                        dataFile.getAbsolutePath() + ", logfile :" + logFile.getAbsolutePath());
            }
        }
    }

    private String getDatabaseName(String systemName, String dbType)
    {
        // For system directory alpha and type main, this gives alpha_main followed by the server
        // revision; the name changes whenever the revision does.
        return systemName + '_' + dbType + CJProduct.getServerRevision();
    }

    private File getDataFile(File systemDir, String dbType)
    {
        return new File(systemDir, dbType + "_data.mdf");
    }

    private File getLogFile(File systemDir, String dbType)
    {
        return new File(systemDir, dbType + "_log.ldf");
    }

    public void loginDB(DBType type, DBInfo dbInfo, boolean readonly) throws SQLException {
        try (Connection masterDBConn = connectToMaster()) {
            File systemDir = DatabaseProperties.getSystemRootDir(dbInfo.getSystemDir());

            String dbType = type.toString().toLowerCase();
            String dbName = getDatabaseName(systemDir.getName(), dbType);
            File dataFile = getDataFile(systemDir, dbType);
            File logFile = getLogFile(systemDir, dbType);

            // The attach finishes, and the master connection is closed, before super.loginDB runs.
            attachDatabase(masterDBConn, dbName, dataFile.getAbsolutePath(), logFile.getAbsolutePath(), readonly);
        }

        super.loginDB(type, dbInfo, readonly);
    }

    @Override
    public void close(DBType dbType) throws SQLException {
        super.close(dbType); // Close the bridge connection for this type of database
        // The detach runs after the bridge connection is closed, because canDetach skips detaching
        // while any session still holds a lock in the database.
        try (Connection masterDBConn = connectToMaster()) { // Detach the database
            detachDatabase(masterDBConn, dbType);
        } catch (SQLException e) {
            // In read-only mode, failing to reach master or to detach is ignored.
            if (bridgeConnector.isReadOnly()) {
                return;
            }
            if (trace.on) {
                trace.error("Failed to detach database '" + dbType + "'.  Likely another application has open connections to the database.", e);
            }
            throw e;
        }
    }

    private void attachDatabase(Connection masterDBConn, String dbName, String dataFileName, String logFileName, boolean readonly) throws SQLException
    {
        try {
            executeUpdate(masterDBConn, "exec sp_attach_db '" + dbName + "', '" + dataFileName + "', '" + logFileName + "'");
        } catch (SQLException e) {
            String sqlState = e.getSQLState();
            int errorCode = e.getErrorCode();
            // Only S1000 with code 1801 counts as already attached; every other failure, including
            // a null state, goes to the caller.
            if (sqlState == null || !sqlState.equals("S1000") || errorCode != DATAFILE_ALREADY_ATTACHED) {
                //we didn't expect it, so rethrow and let someone above us bleat about not being able to attach the database:
                throw e;
            } else { // Database already attached
                // A read-only login reuses the attached database as it is.
                if (readonly) return; // No need to cause trouble
                // If other sessions still hold locks, detachDatabase returns without detaching,
                // and the reattach below then fails with an SQLException.
                try {
                    // Detach the database to force any old connections to close
                    detachDatabase(masterDBConn, dbName);
                } catch (SQLException ex) {
                    // We were unable to detach the database therefore other connections are open.
                    throw new SQLException("Failed to detach database '" + dbName + "'.  Likely another application has open connections to the database.");
                }

                // Database detached, so re-attach to get a fresh connection
                executeUpdate(masterDBConn, "exec sp_attach_db '" + dbName + "', '" + dataFileName + "', '" + logFileName + "'");
            }
        }
    }

    private void detachDatabase(Connection masterDBConn, DBType dbType) throws SQLException {
        // The name comes from the connector's system name rather than the directory name, so the
        // two must match for close to detach the database that loginDB attached.
        String dbName = getDatabaseName(bridgeConnector.getDatabaseInfo().getSystemName(), dbType.toString().toLowerCase());

        detachDatabase(masterDBConn, dbName);
    }

    private void detachDatabase(Connection masterDBConn, String dbName) throws SQLException {
        // When locks exist, this returns quietly without detaching and raises no error.
        if (canDetach(masterDBConn, dbName)) {
            try {
                executeUpdate(masterDBConn, "exec sp_detach_db '" + dbName + "'");
                if (trace.detail) {
                    trace.info("Successfully detached database: " + dbName);
                }
            } catch (SQLException e) {
                if (trace.on) {
                    trace.error("Could not detach database [" + dbName + "] on 1 attempt", e);
                }
                // The original exception is only traced; the new one does not carry it as its
                // cause.
                throw new SQLException("Unable to detach database '" + dbName + "'");
            }
        }
    }

    /**
     * Checks whether any other processes have locks to the passed in database.
     * @param masterDBConn The connection to the master database. Must be non{@code null}
     * @param dbName The name of the required database. Must be non {@code null}
     * @return {@code true} if no other processes hold locks; {@code false} otherwise
     * @throws SQLException If an error occurs during checking
     */
    private boolean canDetach(Connection masterDBConn, String dbName) throws SQLException {
        try (Statement stmt = masterDBConn.createStatement()) {
            stmt.executeQuery(getDetachSql(dbName));
            try (ResultSet rs = stmt.getResultSet()){
                // No lock row means no session is using the database, so detaching is allowed.
                return !rs.next();
            }
        }
    }

    private Connection connectToMaster() throws SQLException {
        Driver driver;

        // load the JDBC class
        try {
            // The class name comes from the sqlserverexpress.driver property; with its empty
            // default, or any failure to load or create the driver, the call fails with an
            // SQLException.
            driver = (Driver) Class.forName(getDriverString()).newInstance();
        } catch (Exception e) {
            throw new SQLException("Cannot find the driver: " + getDriverString());
        }

        String masterConnStr = getMasterConnectString();
        Connection masterConn;
        try {
            // An empty user and password are passed, and an interrupted wait is reported as an
            // SQLException.
            masterConn = bridgeConnector.getConnection(driver, masterConnStr, "", "", databaseEstablishConnectionTimeout);
        } catch (InterruptedException e) {
            throw new SQLException("Interrupted while logging into database");
        }
        // Autocommit applies each statement at once; SQL Server refuses CREATE DATABASE inside a
        // user transaction.
        masterConn.setAutoCommit(true);
        return masterConn;
    }

    private String getMasterConnectString()
    {
        return databaseProperties.getProperty("sqlserverexpress.master.cs", "");
    }

    private String getDriverString()
    {
        return databaseProperties.getProperty("sqlserverexpress.driver", "");
    }

    /**
     * Each call uses a new Statement, which is closed in finally even when the update throws.
     */
    private void executeUpdate(Connection conn, String sql) throws SQLException
    {
        Statement stmt = null;
        try {
            if (trace.verbose) {
                trace.info("Executing SQL: " + sql);
            }
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
