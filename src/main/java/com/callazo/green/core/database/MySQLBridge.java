/*
 * Adapts the shared JDBC/ODBC bridge to MySQL by supplying MySQL SQL text for several tasks:
 * column type names and the checks that match them against catalog names, LIMIT clauses, index
 * drops, escaping, a schema size query and dead-connection detection. The three query overrides
 * all pass Integer.MIN_VALUE into the base class's three-argument forms. convertTypeToDBSpecific
 * and verifyType must stay in step, so that whatever type is declared for a DBDataType and size is
 * accepted when the catalog reports it back.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MySQLBridge extends JdbcOdbcBridge
{
    private final static CJTrace trace = new CJTrace(MySQLBridge.class);

    @Override
    String getType()
    {
        return "MySQL";
    }

    @Override
    public String getSize(String type) throws SQLException {
        Statement stmt = null;
        try {
            // Sums data plus index bytes over every table in the schema named by the configured
            // instance, then converts the total to megabytes rounded to two places and appends "
            // MB". For example, 3145728 bytes gives "3.00 MB". With no tables, SUM is NULL, so
            // CONCAT yields NULL and the returned string is null.
            String sql = "SELECT CONCAT(sum(ROUND(((DATA_LENGTH + INDEX_LENGTH) / 1024 / 1024),2)),\" MB\")AS Size FROM INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = '" + bridgeConnector.getDatabaseInfo().getInstance() + "';";
            stmt = executeQuery(sql);
            ResultSet rs = stmt.getResultSet();
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString(1);
            }
        } finally {
            // Runs on both return paths and on failure, so the statement is always released.
            closeStatement(stmt);
        }
    }

    @Override
    public Statement executeQuery(String sql) throws SQLException
    {
        // All three query overrides pass the same Integer.MIN_VALUE, so the plain, connector and
        // string paths behave alike; change them together.
        return super.executeQuery(sql, Integer.MIN_VALUE);
    }

    @Override
    public Statement executeQuery(DatabaseConnectionAdapter connector, String sql) throws SQLException
    {
        return super.executeQuery(connector, sql, Integer.MIN_VALUE);
    }

    @Override
    public JdbcStatementContext executeQueryString(DatabaseConnectionAdapter connector, String sql) throws SQLException
    {
        return super.executeQueryString(connector, sql, Integer.MIN_VALUE);
    }

    @Override
    public String getDropIndexString(DatabaseDefinition.TableDefinition td, String indexName, boolean isPrimaryKey)
    {
        // For a primary key the index name is ignored. Otherwise table T and index IX give "alter
        // table T drop IX".
        return "alter table " + td.getName() + " drop " + (isPrimaryKey ? "primary key" : indexName);
    }

    @Override
    public List<String> getAdditionalTableStmts(final DatabaseDefinition.TableDefinition td)
    {
        // Only the table whose name equals trendDataTableName gets the extra statement, and that
        // statement names TRENDDATA literally.
        if (td.getName().equals(trendDataTableName))
        {
            return Collections.singletonList("Alter Table TRENDDATA max_rows = 4294967295");
        }
        return Collections.emptyList();
    }

    @Override
    public String setLimitOnSelect(String sql, int maxCount)
    {
        // modify the sql statement, append a LIMIT clause to limit the return rows
        StringBuffer buff = new StringBuffer(sql.length() + 10);
        // Appends blindly, so the incoming SQL must not already end in a LIMIT or a terminator.
        // For example, "select a from t" with 10 becomes "select a from t LIMIT 10".
        buff.append(sql);
        buff.append(" LIMIT ");
        buff.append(maxCount);
        if (trace.detail)
        {
            trace.info("After including limit, select stmt is :" + buff.toString());
        }
        return buff.toString();
    }

    /*
     * return a string for the column definition corresponding to Type
     */
    @Override
    public String convertTypeToDBSpecific(final DBDataType type, int size, DbAction dbAction)
    {
        switch (type)
        {
            case AUTO_INT:
                return "INTEGER AUTO_INCREMENT";
            case LONG:
                return "BIGINT";
            case INTEGER:
                return "INTEGER";
            case SHORT:
                return "SMALLINT";
            case STRING:
                // A size of -1 means no explicit size, so the bridge-wide maximum is used instead.
                if (size == -1)
                    size = getMaxStringLength();

                // Sizes of 254 or less become VARCHAR, and 255 or more become TEXT. For example,
                // 100 gives VARCHAR(100) and 300 gives TEXT; verifyType uses the same threshold.
                if (size < 255)
                    return "VARCHAR(" + size + ")";
                else
                    return "TEXT";
            case LONGSTRING:
                return "TEXT";
            case TIMESTAMP:
                return "DATETIME";
            case BINARY:
                if (size == -1)
                    size = getMaxVarBinarySize();
                return "VARBINARY(" + size + ")";
            case BLOB:
                return "LONGBLOB";
            case BOOLEAN:
                return "VARCHAR(1)";
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    @Override
    public String generateColumnToLongCastFunction(final @NotNull String columnName)
    {
        return "CAST(" + columnName + " AS UNSIGNED)";
    }

    @Override
    public boolean verifyType(final DBDataType type, int size, final String dbType, final int dbSize)
    {
        switch (type)
        {
            case AUTO_INT:
                // Auto-increment is not part of the reported name, so an AUTO_INT column cannot be
                // told apart from INTEGER here.
                return dbType.equalsIgnoreCase("int");
            case LONG:
                return dbType.equalsIgnoreCase("bigint");
            case INTEGER:
                return dbType.equalsIgnoreCase("int");
            case SHORT:
                return dbType.equalsIgnoreCase("smallint");
            case STRING:
                if (size == -1)
                    size = getMaxStringLength();

                // The VARCHAR length must match exactly, but a TEXT column matches whatever its
                // reported size.
                if (size < 255)
                    return dbType.equalsIgnoreCase("varchar") && size == dbSize;
                else
                    return dbType.equalsIgnoreCase("text");
            case LONGSTRING:
                return dbType.equalsIgnoreCase("text");
            case TIMESTAMP:
                return dbType.equalsIgnoreCase("datetime");
            case BINARY:
                if (size == -1)
                    size = getMaxVarBinarySize();
                return dbType.equalsIgnoreCase("varbinary") && size == dbSize;
            case BLOB:
                return dbType.equalsIgnoreCase("longblob"); // not sure this works - or maybe "blob"?
            case BOOLEAN:
                // BOOLEAN is declared as VARCHAR(1) but also accepts CHAR, provided the size is 1.
                return (dbType.equalsIgnoreCase("varchar") || dbType.equalsIgnoreCase("char")) && dbSize == 1;
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    /**
     * The two arrays are paired by position: a quote goes with a doubled quote, and a backslash
     * with a doubled backslash. Keep both arrays the same length.
     */
    private static final char[] dbCharList = new char[]{'\'', '\\'};
    private static final String[] dbStringList = new String[]{"''", "\\\\"};
    
    @Override
    public String escapeDbSpecific(String s)
    {
        // escape the single quote and backslashes for MySQL
        return CJIO.escape(s, dbCharList, dbStringList);
    }

    /*
     * check if an SQL exception is a result of a dead connection.
     */
    @Override
    public boolean isDatabaseAvailable(SQLException e)
    {
        String sqlState = e.getSQLState();
        // Only SQLState 08S01 marks the connection as dead. Any other state, including a null one,
        // counts as available.
        return !"08S01".equalsIgnoreCase(sqlState);
    }
}
