package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * Bridge to SQL Server, adding index hints, TOP-based limits, failover readiness checks and a fast
 * row count.
 */
public class SQLServerBridge extends JdbcBridge
{
    private final static CJTrace trace = new CJTrace(SQLServerBridge.class);

    @Override
    String getType()
    {
        return "SQLServer";
    }

    @Override
    public String getSize(String type) throws SQLException {
        Statement stmt = null;
        try {
            String sql = "sp_spaceused";
            stmt = executeQuery(sql);
            ResultSet rs = stmt.getResultSet();
            if (!rs.next()) {
                return null;
            } else {
                // The second column of sp_spaceused's first result is the database size.
                return rs.getString(2);
            }
        } finally {
            closeStatement(stmt);
        }
    }

    @Override
    public boolean isIndexHintNeeded()
    {
        // Table must be referenced with WITH(INDEX(index_name)) clause in order to use the index for fast
        // data retrieval.
        return true;
    }

    private static final int HADR_OPERATIONAL = 2;
    private static final int HADR_ENABLE = 1;

    @Override
    public boolean isFailoverReady(Connection conn)
    {
        // If HADR is enabled, perform an extra check that the database has actually failed over
        if (isHadrEnabled(conn))
        {
            Statement stmt = null;
            try
            {
                // The HADR_ENABLE value of 1 is reused here as the role filter.
                String sql = "select operational_state from master.sys.dm_hadr_availability_replica_states where role=" + HADR_ENABLE;
                stmt = conn.createStatement();
                stmt.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                // If no replica row comes back, the method falls through and reports ready.
                if (rs.next())
                {
                    int operationalState = rs.getInt(1);
                    boolean isOperational = (operationalState == HADR_OPERATIONAL);
                    if (!isOperational)
                        System.out.println("HADR not operational yet - at state=" + operationalState);

                    //Eventually, the operational state will reach HADR_OPERATIONAL (value 2)
                    return isOperational;
                }
            }
            catch (SQLException e)
            {
                //Mark the database as failover ready and let further SQL exception(s) be processed
                //in the upper-level code
            }
            finally
            {
                if (stmt != null) closeStatement(stmt);
            }
        }

        return true;
    }

    /**
     * Checks if HADR is enabled for this SQL server instance
     * @param conn SQL server connection to check on
     * @return true if HADR is enabled, false otherwise
     */
    private boolean isHadrEnabled(Connection conn)
    {
        Statement stmt = null;
        try
        {
            String sql = "select SERVERPROPERTY('ishadrenabled')";
            stmt = conn.createStatement();
            stmt.executeQuery(sql);
            ResultSet rs = stmt.getResultSet();
            if (rs.next())
            {
                int enabled = rs.getInt(1); //1 = enabled
                return (enabled == HADR_ENABLE);
            }
        }
        catch (SQLException e)
        {
            //We get here only in case the query has unexpectedly failed, it means something is wrong but we can't
            // really make any useful conclusions about the HADR status of the instance.
            // Assume HADR is not enabled in this case.
        }
        finally
        {
            if (stmt != null) closeStatement(stmt);
        }

        return false;
    }

    @Override
    public String setLimitOnSelect(String sql, int maxCount)
    {
        // modify the sql statement, insert the top clause to limit the return rows
        StringBuffer buff = new StringBuffer(sql.length() + 10);
        // The statement is assumed to begin with "SELECT ". The first 7 characters keep that word
        // and its space, and the text from index 6 brings back a space before the rest, e.g.
        // "SELECT a FROM t" with 10 becomes "SELECT TOP 10 a FROM t".
        buff = buff.append(sql.substring(0, 7));
        buff.append("TOP ");
        buff.append(maxCount);
        buff.append(sql.substring(6));
        if (trace.detail)
        {
            trace.info("After including limit, select stmt is :" + buff.toString());
        }
        return buff.toString();
    }

    /*
     * check if an SQL exception is a result of a dead connection.
     */
    @Override
    public boolean isDatabaseAvailable(SQLException e)
    {
        String sqlState = e.getSQLState();
        // States 08S01 and 08S03 both count as a lost connection.
        return !"08S01".equalsIgnoreCase(sqlState) &&
               !"08S03".equalsIgnoreCase(sqlState);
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
                return "INTEGER IDENTITY(1,1)";
            case LONG:
                return "NUMERIC(20,0)";
            case INTEGER:
                return "INTEGER";
            case SHORT:
                return "SMALLINT";
            case TIMESTAMP:
                return "DATETIME";
            case BINARY:
                // The column is declared as VARBINARY(MAX), but verifyType compares it against
                // getMaxVarBinarySize, so the two must agree on what size the driver reports.
                return "VARBINARY(MAX)";
            case BLOB:
                return "IMAGE";
            case BOOLEAN:
                return "VARCHAR(1)";
            case STRING:
                if (size == -1)
                    size = getMaxStringLength();
                return "VARCHAR(" + size + ")";
            case LONGSTRING:
                return "TEXT";
        }
        throw new CJRuntimeException("Unknown type " + type);
    }

    @Override
    public boolean verifyType(final DBDataType type, int size, final String dbType, final int dbSize)
    {
        switch (type)
        {
            case AUTO_INT:
                return dbType.equals("int identity");
            case LONG:
                return dbType.equals("numeric");
            case INTEGER:
                return dbType.equals("int");
            case SHORT:
                return dbType.equals("smallint");
            case TIMESTAMP:
                return dbType.equals("datetime");
            case BINARY:
                // The size passed in is ignored here; the bridge maximum is always used.
                size = getMaxVarBinarySize();
                return dbType.equals("varbinary") && size == dbSize;
            case BLOB:
                return dbType.equals("image");
            case BOOLEAN:
                return dbType.equals("varchar") && dbSize == 1;
            case STRING:
                if (size == -1)
                    size = getMaxStringLength();
                return dbType.equals("varchar") && size == dbSize;
            case LONGSTRING:
                return dbType.equals("text");
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    @Override
    public long countRowsInTable(@NotNull DatabaseDefinition.TableDefinition tableDefinition) throws SQLException
    {
        //Optimized version of row counter for SQL server, which uses the content of the sysindexes pseudo-table.
        Statement stmt = null;
        try
        {
            // The rowcnt > 0 filter skips index rows that hold no count. If nothing matches, or
            // the query fails, the generic count is used instead.
            stmt = executeQuery("Select rowcnt from sysindexes where object_name(id) = '" +
                    tableDefinition.getName() + "' and rowcnt > 0");
            if (stmt.getResultSet().next())
                return stmt.getResultSet().getLong(1);
        }
        catch (SQLException e)
        {
            if (trace.on) trace.error("Problem counting rows in table, falling back to the slow, generic way.  Error: ", e);
        }
        finally
        {
            closeStatement(stmt);
        }

        return super.countRowsInTable(tableDefinition);
    }
}
