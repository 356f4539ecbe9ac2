/*
 * Groups several values into a SET node that takes its SQL type from the first element. An empty
 * array fails on content[0] with ArrayIndexOutOfBoundsException.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SetImpl<T> extends SQLTypeImpl<T> {
    public SetImpl(SQLType<T>[] content)
    {
        super(Type.SET, null, ((SQLTypeImpl<T>)content[0]).getSqlType());

        for(SQLType<T> next: content)
            addChild((SQLTypeImpl<T>)next);
    }

    @Override
    protected T extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        // Always returns null; a set has no single column value to read.
        return null;
    }
}
