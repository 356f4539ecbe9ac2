/*
 * Adapts the shared JDBC bridge to an embedded Derby database. Before each connection it points
 * derby.system.home at the product's systems directory, so database names in the connection string
 * resolve there. setupDB opens a connection with create=true and closes it at once, so the
 * database exists afterwards. loginDB records the connection string that close later uses to shut
 * Derby down, so loginDB must run before close. The class also maps generic column types to Derby
 * SQL, checks existing columns against the same mapping, and shortens row counts for the trend
 * data table.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class DerbyBridge extends JdbcOdbcBridge {
    private static final CJTrace trace = new CJTrace(DerbyBridge.class);

    /**
     * Public and static because the system property set below names this field as Derby's error
     * stream; null if the log file could not be created.
     */
    public static final FileLogger derbyLogger = createFileLogger();

    private static final FileLogger createFileLogger() {
        try {
            return FileLogger.createNormalLogger("derby");
        } catch (IOException e) {
            return null;
        }
    }

    static {
        //  Route all Derby trace and error messages to the derby log file.
        System.setProperty("derby.stream.error.field", DerbyBridge.class.getCanonicalName() + ".derbyLogger");
    }

    private String dbConnStr;

    String getType() {
        return "Derby";
    }

    /**
     * The connection string is kept in a local here, so the field that close reads is set only by
     * loginDB.
     */
    public void setupDB(DBType type, DBInfo dbInfo) throws SQLException {
        setDerbyHome();
        String dbConnStr = super.getFixedConnString(dbInfo, type);

        Connection conn = null;
        try {
            Properties props = new Properties();
            props.put("user", "svweb");
            props.put("password", "svweb");

            conn = DriverManager.getConnection(dbConnStr + ";create=true", props);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Derby reads this property when it boots, so it is set before every create, connect or
     * shutdown.
     */
    private void setDerbyHome() {
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
    }

    @NotNull
    private String getBaseDir() {
        return systemDirectory.getParentFile().getAbsolutePath();
    }

    public String getSize(String type) {
        final String sep = System.getProperty("file.separator");
        final String path = systemDirectory.getPath() + sep + "databases" + sep + type;
        return CJFileUtils.sizeInBytesPretty(path, ".*", true, true);
    }

    /**
     * The base close runs first, under the monitor; then a shutdown=true connection is requested
     * for the database whose string loginDB saved.
     */
    public void close(DBType dbType) throws SQLException {
        super.close(dbType);

        try {
            setDerbyHome();
            DriverManager.getConnection(dbConnStr + ";shutdown=true");
        } catch (SQLException e) {
            // Derby reports a successful shutdown of a single database as an SQLException with
            // error code 45000 and SQLState 08006, so that pair is logged and swallowed; any other
            // error is logged and rethrown.
            if (e.getErrorCode() == 45000 && e.getSQLState().equals("08006")) {
                if (trace.general) {
                    trace.info("Derby database " + dbConnStr + " has been shutdown");
                }
            } else {
                if (trace.general) {
                    trace.error("Error when shutting down database " + dbConnStr + ": ", e);
                }
                throw e;
            }
        }
    }

    public void loginDB(DBType type, DBInfo dbInfo, boolean asReadOnly) throws SQLException {
        // Both credentials are fixed here, replacing whatever the DBInfo held, before the base
        // login reads them.
        dbInfo.setUser("svweb");
        dbInfo.setPassword("svweb");
        setDerbyHome();
        this.dbConnStr = super.getFixedConnString(dbInfo, type);
        super.loginDB(type, dbInfo, asReadOnly);
    }

    /**
     * AUTO_INT becomes an identity column that the database fills in, BOOLEAN becomes a
     * one-character VARCHAR, and BINARY and BLOB share BLOB; dbAction plays no part in the result.
     */
    public String convertTypeToDBSpecific(DBDataType type, int size, DbAction dbAction) {
        switch (type) {
            case AUTO_INT:
                return "INTEGER GENERATED ALWAYS AS IDENTITY";
            case LONG:
                return "BIGINT";
            case INTEGER:
                return "INTEGER";
            case SHORT:
                return "SMALLINT";
            case STRING:
                // A size of -1 becomes 10000, so STRING with -1 yields VARCHAR(10000).
                if (size == -1) {
                    size = 10000;
                }
                return "VARCHAR(" + size + ")";
            case LONGSTRING:
                return "LONG VARCHAR";
            case TIMESTAMP:
                return "TIMESTAMP";
            case BINARY:
            case BLOB:
                return "BLOB";
            case BOOLEAN:
                return "VARCHAR(1)";

            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    /**
     * Mirrors convertTypeToDBSpecific for an existing column's type name and size. AUTO_INT
     * accepts plain INTEGER, so the identity clause is not checked, and only STRING and BOOLEAN
     * compare sizes.
     */
    public boolean verifyType(DBDataType type, int size, String dbType, int dbSize) {
        switch (type) {
            case AUTO_INT:
                return dbType.equals("INTEGER");
            case LONG:
                return dbType.equals("BIGINT");
            case INTEGER:
                return dbType.equals("INTEGER");
            case SHORT:
                return dbType.equals("SMALLINT");
            case STRING:
                // Same -1 rule as the converter, so a STRING of size -1 matches only a VARCHAR of
                // size 10000.
                if (size == -1) {
                    size = 10000;
                }
                return dbType.equals("VARCHAR") && size == dbSize;
            case LONGSTRING:
                return dbType.equals("LONG VARCHAR");
            case TIMESTAMP:
                return dbType.equals("TIMESTAMP");
            case BINARY:
            case BLOB:
                return dbType.equals("BLOB");
            case BOOLEAN:
                return dbType.equals("VARCHAR") && dbSize == 1;

            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    @Override
    public boolean isDatabaseAvailable(SQLException e) {
        // Returns false only for XJ040, compared ignoring case; any other state, null included,
        // counts as available.
        String sqlState = e.getSQLState();
        /*
        XJ040 The database directory 'path' exists. However, it does not contain the expected 'service.properties' file.
        Perhaps Derby was brought down in the middle of creating this database. You may be able to restore the database from a backup.
         */
        return !"XJ040".equalsIgnoreCase(sqlState);
    }

    @Override
    public boolean usesDatabaseLocking() {
        return false;
    }

    /**
     * For example, "select * from T" with 5 gives "select * from T FETCH NEXT 5 ROWS ONLY".
     */
    public String setLimitOnSelect(String sql, int count) {
        return sql + " FETCH NEXT " + count + " ROWS ONLY";
    }

    /**
     * Count all of the rows in the table.
     *
     * For the trend data table the row count is taken from the sum of the DATASOURCES record counts.  Any other
     * table, or any problem with that query, falls back to the generic count.
     *
     * @param tableDefinition table to scan for all rows
     * @return total number of rows
     * @throws SQLException when the generic count fails
     */
    public long countRowsInTable(@NotNull DatabaseDefinition.TableDefinition tableDefinition) throws SQLException {
        Statement stmt = null;
        try {
            // Only the trend data table takes this path, reading the positive record counts' sum
            // as an int; if no row comes back, or the table is another one, control falls through
            // to the base count.
            if (tableDefinition.getName().equals(trendDataTableName)) {
                String sql = "select sum(record_count) from DATASOURCES where record_count > 0";
                stmt = executeQuery(sql);
                try (ResultSet rs = stmt.getResultSet()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (Exception e) {
            //  eat any issues
            if (trace.on) {
                trace.error("Problem counting rows in table, falling back to the slow, generic way.  Error: ", e);
            }
        } finally {
            // Also runs on the early return, so the statement from this path is always closed.
            closeStatement(stmt);
        }

        //  this is the default generic technique
        return super.countRowsInTable(tableDefinition);
    }

}
