/*
 * Wraps a driver's PreparedStatement together with the SQL text it was prepared from. toString
 * returns that text, so logging or concatenating the statement shows the SQL rather than the
 * driver's own description, while getDelegate hands back the driver's statement for code in the
 * package that needs it directly. All other methods pass their arguments and results through
 * unchanged, and the wrapper holds no state beyond its two final fields. Behaviour, exceptions and
 * resource lifetime are therefore all the driver's.
 */
package com.callazo.green.core.database;

import java.sql.PreparedStatement;

/**
 * A prepared statement that remembers its SQL text and shows it as its toString, so that logs
 * and error messages name the statement that failed. Every call goes to the statement of the
 * driver.
 */
class PreparedStatementWrapper implements PreparedStatement
{
    /**
     * Kept exactly as given; only toString reads it.
     */
    private final String sql;
    /**
     * Every JDBC call goes to this object; the wrapper never replaces it.
     */
    private final PreparedStatement delegate;

    /**
     * Neither argument is checked, so a null delegate fails only on the first forwarded call.
     */
    PreparedStatementWrapper(String sql, PreparedStatement delegate)
    {
        this.sql = sql;
        this.delegate = delegate;
    }

    /**
     * @return the statement of the driver
     */
    PreparedStatement getDelegate()
    {
        // The same instance the constructor got, so calls made on it bypass the wrapper and its
        // toString.
        return delegate;
    }

    @Override
    public String toString()
    {
        // Concatenating the wrapper into a log or exception message thus shows the statement's
        // SQL; a null sql gives null here.
        return sql;
    }

    @Override
    public void addBatch() throws java.sql.SQLException
    {
        // Adds the currently bound parameter values as one set; executeBatch later sends all sets
        // together.
        delegate.addBatch();
    }

    @Override
    public void addBatch(String a0) throws java.sql.SQLException
    {
        // JDBC has the String forms of addBatch, execute, executeQuery and executeUpdate throw
        // SQLException on a PreparedStatement; the wrapper leaves that to the driver.
        delegate.addBatch(a0);
    }

    @Override
    public void cancel() throws java.sql.SQLException
    {
        // May be called from another thread to stop a running execution; the wrapper adds no
        // locking of its own.
        delegate.cancel();
    }

    @Override
    public void clearBatch() throws java.sql.SQLException
    {
        // Drops the parameter sets added since the last executeBatch.
        delegate.clearBatch();
    }

    @Override
    public void clearParameters() throws java.sql.SQLException
    {
        // Without this, bound values stay in place for the next execution.
        delegate.clearParameters();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException
    {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws java.sql.SQLException
    {
        // Per JDBC this also closes the statement's current result set; the wrapper has nothing of
        // its own to release.
        delegate.close();
    }

    @Override
    public void closeOnCompletion() throws java.sql.SQLException
    {
        // The driver's statement then closes itself once all its dependent result sets are closed.
        delegate.closeOnCompletion();
    }

    @Override
    public boolean execute() throws java.sql.SQLException
    {
        // True when the first result is a result set, false for an update count or no result.
        return delegate.execute();
    }

    @Override
    public boolean execute(String a0, int[] a1) throws java.sql.SQLException
    {
        // a1 lists the column indexes whose generated values getGeneratedKeys should return.
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(String a0, String[] a1) throws java.sql.SQLException
    {
        // a1 lists the column names whose generated values getGeneratedKeys should return.
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(String a0, int a1) throws java.sql.SQLException
    {
        // a1 is Statement.RETURN_GENERATED_KEYS or Statement.NO_GENERATED_KEYS.
        return delegate.execute(a0, a1);
    }

    @Override
    public boolean execute(String a0) throws java.sql.SQLException
    {
        return delegate.execute(a0);
    }

    @Override
    public int[] executeBatch() throws java.sql.SQLException
    {
        // Returns one update count per batched parameter set, in the order the sets were added.
        return delegate.executeBatch();
    }

    @Override
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException
    {
        // The result set comes straight from the driver, so its getStatement gives the driver's
        // statement, not this wrapper.
        return delegate.executeQuery();
    }

    @Override
    public java.sql.ResultSet executeQuery(String a0) throws java.sql.SQLException
    {
        return delegate.executeQuery(a0);
    }

    @Override
    public int executeUpdate() throws java.sql.SQLException
    {
        // Returns the affected row count for DML, or 0 for statements that return nothing.
        return delegate.executeUpdate();
    }

    @Override
    public int executeUpdate(String a0, int[] a1) throws java.sql.SQLException
    {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(String a0, String[] a1) throws java.sql.SQLException
    {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(String a0, int a1) throws java.sql.SQLException
    {
        return delegate.executeUpdate(a0, a1);
    }

    @Override
    public int executeUpdate(String a0) throws java.sql.SQLException
    {
        return delegate.executeUpdate(a0);
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException
    {
        // Answered by the driver's statement, so this is the connection object the driver holds.
        return delegate.getConnection();
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException
    {
        // One of the ResultSet FETCH_ direction constants.
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException
    {
        // A hint only; 0 leaves the choice to the driver.
        return delegate.getFetchSize();
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException
    {
        // Holds keys only when the statement was executed asking for them.
        return delegate.getGeneratedKeys();
    }

    @Override
    public int getMaxFieldSize() throws java.sql.SQLException
    {
        // 0 means column values are not truncated.
        return delegate.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws java.sql.SQLException
    {
        // 0 means no row limit.
        return delegate.getMaxRows();
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException
    {
        // Drivers may return null when the columns cannot be known before execution.
        return delegate.getMetaData();
    }

    @Override
    public boolean getMoreResults() throws java.sql.SQLException
    {
        // Moves to the next result and closes the current result set.
        return delegate.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int a0) throws java.sql.SQLException
    {
        // a0 is a Statement constant such as CLOSE_CURRENT_RESULT or KEEP_CURRENT_RESULT, choosing
        // what happens to open result sets.
        return delegate.getMoreResults(a0);
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException
    {
        return delegate.getParameterMetaData();
    }

    @Override
    public int getQueryTimeout() throws java.sql.SQLException
    {
        // In seconds; 0 means no timeout.
        return delegate.getQueryTimeout();
    }

    @Override
    public java.sql.ResultSet getResultSet() throws java.sql.SQLException
    {
        // Null when the current result is an update count or there are no more results.
        return delegate.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws java.sql.SQLException
    {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException
    {
        return delegate.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws java.sql.SQLException
    {
        return delegate.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws java.sql.SQLException
    {
        // -1 when the current result is a result set or there are no more results.
        return delegate.getUpdateCount();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
    {
        // The driver's warning chain; clearWarnings empties it.
        return delegate.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws java.sql.SQLException
    {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException
    {
        // Reflects only the driver's statement, which may also have been closed directly through
        // getDelegate.
        return delegate.isClosed();
    }

    @Override
    public boolean isPoolable() throws java.sql.SQLException
    {
        return delegate.isPoolable();
    }

    @Override
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException
    {
        // Only the driver's statement is asked, so neither this nor unwrap ever answers for
        // PreparedStatementWrapper itself.
        return delegate.isWrapperFor(a0);
    }

    @Override
    public void setArray(int a0, java.sql.Array a1) throws java.sql.SQLException
    {
        // In this and every setter, the parameter index a0 starts at 1, as JDBC requires.
        delegate.setArray(a0, a1);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException
    {
        // a2 is the number of bytes to read from the stream.
        delegate.setAsciiStream(a0, a1, a2);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException
    {
        delegate.setAsciiStream(a0, a1, a2);
    }

    @Override
    public void setAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException
    {
        // Without a length the driver reads the stream to its end.
        delegate.setAsciiStream(a0, a1);
    }

    @Override
    public void setBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException
    {
        delegate.setBigDecimal(a0, a1);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException
    {
        delegate.setBinaryStream(a0, a1, a2);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException
    {
        delegate.setBinaryStream(a0, a1, a2);
    }

    @Override
    public void setBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException
    {
        delegate.setBinaryStream(a0, a1);
    }

    @Override
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException
    {
        // a2 is the byte length; JDBC has the driver raise SQLException when the stream does not
        // hold that many bytes.
        delegate.setBlob(a0, a1, a2);
    }

    @Override
    public void setBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException
    {
        delegate.setBlob(a0, a1);
    }

    @Override
    public void setBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException
    {
        delegate.setBlob(a0, a1);
    }

    @Override
    public void setBoolean(int a0, boolean a1) throws java.sql.SQLException
    {
        delegate.setBoolean(a0, a1);
    }

    @Override
    public void setByte(int a0, byte a1) throws java.sql.SQLException
    {
        delegate.setByte(a0, a1);
    }

    @Override
    public void setBytes(int a0, byte[] a1) throws java.sql.SQLException
    {
        delegate.setBytes(a0, a1);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException
    {
        // a2 is a length in characters, not bytes.
        delegate.setCharacterStream(a0, a1, a2);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException
    {
        delegate.setCharacterStream(a0, a1, a2);
    }

    @Override
    public void setCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException
    {
        delegate.setCharacterStream(a0, a1);
    }

    @Override
    public void setClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException
    {
        delegate.setClob(a0, a1, a2);
    }

    @Override
    public void setClob(int a0, java.io.Reader a1) throws java.sql.SQLException
    {
        delegate.setClob(a0, a1);
    }

    @Override
    public void setClob(int a0, java.sql.Clob a1) throws java.sql.SQLException
    {
        delegate.setClob(a0, a1);
    }

    @Override
    public void setCursorName(String a0) throws java.sql.SQLException
    {
        // Names the cursor so later positioned update or delete statements can refer to it.
        delegate.setCursorName(a0);
    }

    @Override
    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException
    {
        // The driver builds the value in the calendar's time zone; the two-argument form uses the
        // JVM's default zone.
        delegate.setDate(a0, a1, a2);
    }

    @Override
    public void setDate(int a0, java.sql.Date a1) throws java.sql.SQLException
    {
        delegate.setDate(a0, a1);
    }

    @Override
    public void setDouble(int a0, double a1) throws java.sql.SQLException
    {
        delegate.setDouble(a0, a1);
    }

    @Override
    public void setEscapeProcessing(boolean a0) throws java.sql.SQLException
    {
        // Turned off, the driver sends the SQL without rewriting JDBC escape syntax.
        delegate.setEscapeProcessing(a0);
    }

    @Override
    public void setFetchDirection(int a0) throws java.sql.SQLException
    {
        delegate.setFetchDirection(a0);
    }

    @Override
    public void setFetchSize(int a0) throws java.sql.SQLException
    {
        delegate.setFetchSize(a0);
    }

    @Override
    public void setFloat(int a0, float a1) throws java.sql.SQLException
    {
        delegate.setFloat(a0, a1);
    }

    @Override
    public void setInt(int a0, int a1) throws java.sql.SQLException
    {
        delegate.setInt(a0, a1);
    }

    @Override
    public void setLong(int a0, long a1) throws java.sql.SQLException
    {
        delegate.setLong(a0, a1);
    }

    @Override
    public void setMaxFieldSize(int a0) throws java.sql.SQLException
    {
        delegate.setMaxFieldSize(a0);
    }

    @Override
    public void setMaxRows(int a0) throws java.sql.SQLException
    {
        delegate.setMaxRows(a0);
    }

    @Override
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException
    {
        // The N forms bind national character data.
        delegate.setNCharacterStream(a0, a1, a2);
    }

    @Override
    public void setNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException
    {
        delegate.setNCharacterStream(a0, a1);
    }

    @Override
    public void setNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException
    {
        delegate.setNClob(a0, a1, a2);
    }

    @Override
    public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException
    {
        delegate.setNClob(a0, a1);
    }

    @Override
    public void setNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException
    {
        delegate.setNClob(a0, a1);
    }

    @Override
    public void setNString(int a0, String a1) throws java.sql.SQLException
    {
        delegate.setNString(a0, a1);
    }

    @Override
    public void setNull(int a0, int a1, String a2) throws java.sql.SQLException
    {
        // a1 is a java.sql.Types code and a2 names the SQL type for user-defined or REF
        // parameters.
        delegate.setNull(a0, a1, a2);
    }

    @Override
    public void setNull(int a0, int a1) throws java.sql.SQLException
    {
        // a1 is a java.sql.Types code telling the driver which kind of NULL to send.
        delegate.setNull(a0, a1);
    }

    @Override
    public void setObject(int a0, Object a1, int a2, int a3) throws java.sql.SQLException
    {
        // a2 is the target java.sql.Types code and a3 the scale for DECIMAL or NUMERIC values, or
        // the length for streams.
        delegate.setObject(a0, a1, a2, a3);
    }

    @Override
    public void setObject(int a0, Object a1, int a2) throws java.sql.SQLException
    {
        delegate.setObject(a0, a1, a2);
    }

    @Override
    public void setObject(int a0, Object a1) throws java.sql.SQLException
    {
        // The driver picks the SQL type from the Java class of a1.
        delegate.setObject(a0, a1);
    }

    @Override
    public void setPoolable(boolean a0) throws java.sql.SQLException
    {
        // A hint to statement pools that the driver may ignore.
        delegate.setPoolable(a0);
    }

    @Override
    public void setQueryTimeout(int a0) throws java.sql.SQLException
    {
        // In seconds; 0 means no limit.
        delegate.setQueryTimeout(a0);
    }

    @Override
    public void setRef(int a0, java.sql.Ref a1) throws java.sql.SQLException
    {
        delegate.setRef(a0, a1);
    }

    @Override
    public void setRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException
    {
        delegate.setRowId(a0, a1);
    }

    @Override
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException
    {
        delegate.setSQLXML(a0, a1);
    }

    @Override
    public void setShort(int a0, short a1) throws java.sql.SQLException
    {
        delegate.setShort(a0, a1);
    }

    @Override
    public void setString(int a0, String a1) throws java.sql.SQLException
    {
        delegate.setString(a0, a1);
    }

    @Override
    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException
    {
        delegate.setTime(a0, a1, a2);
    }

    @Override
    public void setTime(int a0, java.sql.Time a1) throws java.sql.SQLException
    {
        delegate.setTime(a0, a1);
    }

    @Override
    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException
    {
        // Same calendar rule as setDate: the calendar's time zone is used to build the timestamp.
        delegate.setTimestamp(a0, a1, a2);
    }

    @Override
    public void setTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException
    {
        delegate.setTimestamp(a0, a1);
    }

    @Override
    public void setURL(int a0, java.net.URL a1) throws java.sql.SQLException
    {
        delegate.setURL(a0, a1);
    }

    @Override
    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException
    {
        // JDBC marks this form deprecated; a2 is a length in bytes.
        delegate.setUnicodeStream(a0, a1, a2);
    }

    @Override
    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException
    {
        // Asks only the driver's statement, so it never returns this wrapper.
        return delegate.unwrap(a0);
    }

}
