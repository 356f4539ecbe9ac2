/*
 * Reads typed values from the current row of a JDBC ResultSet by finding each requested column's
 * position in the query's column list. The generic get maps a column to its 1-based index and lets
 * the SQLTypeImpl extract the value through the bridge. The numeric overloads convert the returned
 * Number to the column's boxed type and pass null through. next advances the cursor, and as with
 * any ResultSet it must be called before the first read.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ResultImpl implements Result {
    private final Bridge bridge;
    private final QueryImpl query;
    private final ResultSet rs;
    private final List<SQLType<?>> columns;

    public ResultImpl(Bridge bridge, QueryImpl query, ResultSet rs) {
        this.bridge = bridge;
        this.query = query;
        // Positions in this list are used as result-set column indexes, so this order must match
        // the order of the SELECT list.
        this.columns = query.getColumns();
        this.rs = rs;
    }

    @Override
    public <T> T get(@NotNull SQLType<T> dataType) throws DatabaseException {

        int idx = getIndex(dataType);
        return ((SQLTypeImpl<T>)dataType).extractResult(bridge, rs, idx);
    }

    int getIndex(SQLType<?> column) throws DatabaseException {
        // Matching uses equals, and a column listed twice resolves to its first position. Example:
        // for a query over (id, name), name is found at index 1 and column 2 is read.
        int index = columns.indexOf(column);
        if (index == -1)
            if (column instanceof Column)
                throw new DatabaseException("Column " + ((Column)column).getName() + " not found in query");
            else
                throw new DatabaseException("Type not found in query");
        return index + 1; // result set columns are 1-based
    }

    public Float get(@NotNull FloatColumn column) throws DatabaseException {
        // Routes through the generic get and then narrows the value; for example, a Long that is
        // too large for an int wraps around in intValue.
        Number number = get((SQLType<? extends Number>)column);
        return number == null? null: number.floatValue();
    }

    public Integer get(@NotNull IntColumn column) throws DatabaseException {
        Number number = get((SQLType<? extends Number>)column);
        return number == null? null: number.intValue();
    }

    public Long get(@NotNull LongColumn column) throws DatabaseException {
        Number number = get((SQLType<? extends Number>)column);
        return number == null? null: number.longValue();
    }

    public Short get(@NotNull ShortColumn column) throws DatabaseException {
        Number number = get((SQLType<? extends Number>)column);
        return number == null? null: number.shortValue();
    }

    public boolean next() throws DatabaseException {
        try {
            return rs.next();
        } catch (SQLException e) {
            // Keeps the driver's message and chains the SQLException as the cause.
            throw new DatabaseException(e.getMessage(), e);
        }
    }
    
    public ResultSet getResultSet() {
        return rs;
    }
}
