/*
 * Adapts the JDBC/ODBC bridge to PostgreSQL and tracks open transactions on the bridge's own
 * connector. An inTransaction flag is raised by executeUpdate and executeBatch and lowered by
 * rollback or setInTransaction. While the flag is down, closing a statement or finishing a
 * prepared statement on bridgeConnector first rolls that connection back; while it is up, the
 * rollback is skipped, so pending changes survive. Queries pass 1000 to the base three-argument
 * forms, column types get a "TYPE " prefix when altering a column, and escaping adds backslashes
 * only for servers below 9.1, detected once from metadata.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

public class PostgreSQLBridge extends JdbcOdbcBridge
{
    private final static CJTrace trace = new CJTrace(PostgreSQLBridge.class);

    @Override
    String getType()
    {
        return "PostgreSQL";
    }

    @Override
    public String getSize(String type) throws SQLException {
        Statement stmt = null;
        try {
            String dbInstance = bridgeConnector.getDatabaseInfo().getInstance();
            // Reports the whole database named by the configured instance as human-readable text
            // from pg_size_pretty. It returns null only if no row comes back.
            String sql = "SELECT pg_size_pretty(pg_database_size('" + dbInstance + "'));";
            stmt = executeQuery(sql);
            ResultSet rs = stmt.getResultSet();
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } finally {
            // Goes through the overridden closeStatement, so this read also triggers the rollback
            // when no transaction is open.
            closeStatement(stmt);
        }
    }

    /**
     * The flag is per instance and covers every connector, but it is only consulted when the
     * connector is bridgeConnector.
     */
    private boolean inTransaction = false;

    @Override
    public int executeUpdate(DatabaseConnectionAdapter connector, PreparedStatement ps) throws SQLException
    {
        // The flag is raised before the update runs, so a failed update still suppresses the
        // automatic rollback until rollback clears it.
        inTransaction = true;
        return super.executeUpdate(connector, ps);
    }

    @Override
    public void rollback(DatabaseConnectionAdapter connector)
    {
        // The flag is lowered only after the base rollback returns.
        super.rollback(connector);
        inTransaction = false;
    }

    @Override
    public void closeStatement(Statement stmt)
    {
        // Routes the one-argument form through the connector form, so it also gets the rollback
        // check.
        closeStatement(bridgeConnector, stmt);
    }

    @Override
    public void closeStatement(DatabaseConnectionAdapter connector, Statement stmt)
    {
        // This is an identity comparison; statements on any other connector are closed without a
        // rollback.
        if (connector == bridgeConnector)
        {
            // Calls the base rollback directly, which leaves the flag as it is; it is already
            // false here.
            if (!inTransaction)
                super.rollback(connector);
        }

        super.closeStatement(connector, stmt);
    }

    @Override
    public void finishPreparedStatement(DatabaseConnectionAdapter connector, PreparedStatement ps)
    {
        if (connector == bridgeConnector)
        {
            // Uses the same rule as closeStatement: when no update or batch is pending on
            // bridgeConnector, its connection is rolled back before the statement is finished.
            if (!inTransaction)
                super.rollback(connector);
        }
        
        super.finishPreparedStatement(connector, ps);
    }

    @Override
    public boolean isBatchExecutionSupported()
    {
        return false;
    }

    @Override
    public int[] executeBatch(PreparedStatement ps) throws SQLException
    {
        // Like executeUpdate, a batch marks the transaction open before it runs.
        inTransaction = true;
        return super.executeBatch(ps);
    }

    @Override
    public Statement executeQuery(String sql) throws SQLException
    {
        // All three query overrides pass 1000, so the plain, connector and string paths behave
        // alike.
        return super.executeQuery(sql, 1000);
    }

    @Override
    public Statement executeQuery(DatabaseConnectionAdapter connector, String sql) throws SQLException
    {
        return super.executeQuery(connector, sql, 1000);
    }

    @Override
    public JdbcStatementContext executeQueryString(DatabaseConnectionAdapter connector, String sql) throws SQLException
    {
        return super.executeQueryString(connector, sql, 1000);
    }

    @Override
    public String setLimitOnSelect(String sql, int maxCount)
    {
        // modify the sql statement, append a LIMIT clause to limit the return rows
        StringBuffer buff = new StringBuffer(sql.length() + 10);
        buff.append(sql);
        buff.append(" LIMIT ");
        buff.append(maxCount);
        if (trace.detail)
        {
            trace.info("After including limit, select stmt is :" + buff.toString());
        }
        return buff.toString();
    }

    @Override
    public String getDropIndexString(DatabaseDefinition.TableDefinition td, String indexName, boolean isPrimaryKey)
    {
        // The table and the primary-key flag are ignored, so index ix_a gives "drop index ix_a".
        return "drop index " + indexName;
    }

    /*
     * return a string for the column definition corresponding to Type
     */
    @Override
    public String convertTypeToDBSpecific(final DBDataType type, int size, DbAction dbAction)
    {
        // When altering a column, PostgreSQL needs "TYPE" before the new type. For example, STRING
        // with size 50 gives "TYPE VARCHAR(50)" for an alter, and "VARCHAR(50)" otherwise.
        String prefix = (dbAction == DbAction.DB_ACTION_ALTER_COL) ? "TYPE " : "";
        switch (type)
        {
            case AUTO_INT:
                return prefix + "SERIAL";
            case LONG:
                return prefix + "BIGINT";
            case INTEGER:
                // INTEGER takes the prefix like every other branch.
                return prefix + "INTEGER";
            case SHORT:
                return prefix + "SMALLINT";
            case STRING:
                if (size == -1)
                    size = getMaxStringLength();

                // 254 or less becomes VARCHAR and 255 or more becomes TEXT, matching the threshold
                // in verifyType.
                if (size < 255)
                    return prefix + "VARCHAR(" + size + ")";
                else
                    return prefix + "TEXT";
            case LONGSTRING:
                return prefix + "TEXT";
            case TIMESTAMP:
                return prefix + "TIMESTAMP";
            case BINARY:
            // BINARY and BLOB both map to BYTEA, and any size is ignored.
            case BLOB:
                return prefix + "BYTEA";
            case BOOLEAN:
                return prefix + "VARCHAR(1)";
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    @Override
    public boolean verifyType(final DBDataType type, int size, final String dbType, final int dbSize)
    {
        switch (type)
        {
            case AUTO_INT:
                // Compares against PostgreSQL's internal catalog names (int8, int4, int2) with
                // case-sensitive equals.
                return dbType.equals("serial");
            case LONG:
                return dbType.equals("int8");
            case INTEGER:
                return dbType.equals("int4");
            case SHORT:
                return dbType.equals("int2");
            case STRING:
                if (size == -1)
                    size = getMaxStringLength();

                if (size < 255)
                    return dbType.equals("varchar") && size == dbSize;
                else
                    return dbType.equals("text");
            case LONGSTRING:
                return dbType.equals("text");
            case TIMESTAMP:
                // Accepts timestamps both with and without a time zone.
                return dbType.equals("timestamptz") || dbType.equals("timestamp");
            case BINARY:
                return dbType.equals("bytea");
            case BLOB:
                return dbType.equals("bytea");
            case BOOLEAN:
                // BOOLEAN must be VARCHAR with size 1.
                return dbType.equals("varchar") && dbSize == 1;
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    @Override
    public long countRowsInTable(@NotNull DatabaseDefinition.TableDefinition tableDefinition) throws SQLException
    {
        return super.countRowsInTable(tableDefinition);
    }

    /**
     * These static arrays are shared by every instance and may be replaced by escapeDbSpecific.
     * They start with quote-only escaping.
     */
    private static char[] dbCharList = new char[]{'\''};
    private static String[] dbStringList = new String[]{"''"};
    /**
     * While null, it means the server version has not been checked yet for this instance.
     */
    private String dbVersion;

    @Override
    public String escapeDbSpecific(String s)
    {
        // The version is checked lazily on the first escape, then the result is reused.
        if (dbVersion == null)
        {
            DatabaseMetaData dmd = null;
            try
            {
                dmd = getMetaData();
                dbVersion = dmd.getDatabaseProductVersion();
                int major = dmd.getDatabaseMajorVersion();
                int minor = dmd.getDatabaseMinorVersion();

                // Backslashes are escaped for versions up to 9.0. For example, 8.4 and 9.0 escape
                // both characters, while 9.1 and 10.0 keep quote-only escaping.
                if (major < 9 || ((major == 9 && minor == 0)))
                {
                    // escape the single quote and backslashes for PostgreSQL (except for 9.1 or higher)
                    dbCharList = new char[]{'\'', '\\'};
                    dbStringList = new String[]{"''", "\\\\"};
                }
            }
            catch (SQLException e)
            {
                if (trace.on)
                {
                    trace.error("Exception: ", e);
                }
                // After a failure, quote-only lists remain. If the failure came before dbVersion
                // was set, the check is retried on the next call; otherwise it is not.
                CJProduct.logFault(e.getMessage(), e);
            }
            finally
            {
                // Metadata is closed whether or not reading the version succeeded.
                closeMetaData(dmd);
            }
        }
        return CJIO.escape(s, dbCharList, dbStringList);
    }

    @Override
    public boolean isDatabaseAvailable(SQLException e)
    {
        String sqlState = e.getSQLState();
        // These three connection-establishment states mark the database as unavailable; any other
        // state, including null, counts as available.
        return !"08001".equalsIgnoreCase(sqlState)
            && !"08004".equalsIgnoreCase(sqlState)
            && !"57P03".equalsIgnoreCase(sqlState); // PostgreSQL 'cannot connect now' state
    }

    @Override
    protected void setInTransaction(boolean value)
    {
        // Overrides a base-class hook so the transaction flag can be set directly, including
        // lowering it without a rollback.
        inTransaction = value;
    }

    @Override
    protected boolean isInTransaction()
    {
        // Exposes the same flag that executeUpdate, executeBatch and rollback maintain.
        return inTransaction;
    }
}
