/*
 * Specialises the JDBC/ODBC bridge for Oracle. It wraps selects in a ROWNUM filter, maps
 * DBDataType values to Oracle column types, checks catalog type names against those types, moves
 * long strings through CLOB character streams, and classifies exceptions by vendor error code
 * rather than SQLState. convertTypeToDBSpecific and verifyType must stay paired, bearing in mind
 * that a declared VARCHAR is reported back as VARCHAR2.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class OracleBridge extends JdbcOdbcBridge
{
    private final static CJTrace trace = new CJTrace(OracleBridge.class);

    @Override
    String getType()
    {
        return "Oracle";
    }

    @Override
    public String setLimitOnSelect(String sql, int maxCount)
    {
        // modify the sql statement, insert the call to rownum
        String modSql = "Select * From (" + sql + ") Where ROWNUM <= " + maxCount;
        if (trace.detail)
        {
            trace.info("After including limit, select stmt is :" + modSql);
        }
        return modSql;
    }

    /**
     * return a string for the column definition corresponding to Type
     *
     * @param type the data type
     * @return the corresponding declared type for the database
     */
    @Override
    public String convertTypeToDBSpecific(final DBDataType type, int size, DbAction dbAction)
    {
        // There is no AUTO_INT case, so AUTO_INT, like any other unlisted type, drops out of the
        // switch to the exception.
        switch (type)
        {
            case LONG: return "NUMBER";
            case INTEGER: return "NUMBER(12)";
            case SHORT: return "NUMBER(8)";
            // Unlike the other bridges, there is no size threshold: every string is VARCHAR with
            // the given or maximum length.
            case STRING: if (size == -1) size = getMaxStringLength(); return "VARCHAR(" + size + ")";
            case LONGSTRING: return "CLOB";
            case TIMESTAMP: return "DATE";
            case BINARY: return "BLOB";
            case BLOB: return "LONG RAW"; //There can be only one LONG column per table in Oracle
            case BOOLEAN: return "VARCHAR(1)";
        }
        throw new CJRuntimeException("Unknown type " + type);
    }

    @Override
    public String generateColumnToLongCastFunction(final @NotNull String columnName)
    {
        return "CAST(" + columnName + " AS NUMBER)";
    }

    @Override
    public boolean verifyType(final DBDataType type, int size, final String dbType, final int dbSize)
    {
        switch (type)
        {
            // All three numeric types match a bare NUMBER, so declared precision is not compared.
            // The case-sensitive equals expects uppercase catalog names.
            case LONG: return dbType.equals("NUMBER");
            case INTEGER: return dbType.equals("NUMBER");
            case SHORT: return dbType.equals("NUMBER");
            // Declared as VARCHAR but reported as VARCHAR2, and the length must match exactly.
            case STRING: if (size == -1) size = getMaxStringLength(); return dbType.equals("VARCHAR2") && size == dbSize;
            case LONGSTRING: return dbType.equals("CLOB");
            case TIMESTAMP: return dbType.equals("DATE");
            case BINARY: return dbType.equals("BLOB");
            case BLOB: return dbType.equals("LONG RAW");
            case BOOLEAN: return dbType.equals("VARCHAR2") && dbSize == 1;
        }
        throw new CJRuntimeException("Unknown type " + type);
    }

    /*
     * Get a string from an Oracle CLOB
     */
    @Override
    public String getLongString(ResultSet rs, final int index) throws SQLException
    {
        Clob clob = rs.getClob(index);
        if (clob == null)
            return null;
        Reader reader = clob.getCharacterStream();
        StringBuffer buff = new StringBuffer();
        try
        {
            int ch;
            // Reads one character at a time until the stream signals end with -1.
            while ((ch = reader.read()) != -1)
                buff.append((char)ch);
        }
        catch (IOException e)
        {
            String msg = "Unable to retrieve value from database :";
            if (trace.general)
            {
                trace.error(msg, e);
            }
            // Converts the IOException to an SQLException, so callers only handle SQL failures;
            // the original message is appended.
            throw new SQLException(msg + e.getMessage());
        }
        return buff.toString();
    }

    @Override
    public void setLongString(PreparedStatement ps, final int index, String value) throws SQLException
    {
        // The value must be non-null, because its character count is passed as the stream length.
        Reader reader = new StringReader(value);
        ps.setCharacterStream(index, reader, value.length());
    }

    /*
     * check if an SQL exception is a result of a dead connection.
     */
    @Override
    public boolean isDatabaseAvailable(SQLException e)
    {
        int errorCode = e.getErrorCode();
        // Vendor code 17002 is treated as a dead connection; every other code counts as available.
        return errorCode != 17002;
    }

    @Override
    protected String getErrorCodeString(SQLException e)
    {
        // use the vendor error code as the error code string
        return String.valueOf(e.getErrorCode());
    }
}
