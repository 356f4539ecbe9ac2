package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBlob;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SQLBlobImpl extends SQLTypeImpl<byte[]> implements SQLBlob {
    SQLBlobImpl(Type type, byte[] value){
        // Always renders as a "?" placeholder, so a blob value can never be written inline in SQL
        // text.
        super(type, "?", Types.BLOB);
    }

    protected SQLBlobImpl(Type type){
        super(type, Types.BLOB);
    }

    public SQLBlobImpl(SubQuery<?> qb) {
        super(qb, Types.BLOB);
    }

    /**
     * CAUTION: This is for internal implementation use only.  Unconditionally tries to extract this SQLType's value at
     * the given column index on a resultset, but the value may be null.
     *
     * @param bridge
     * @param rs
     * @param idx  column offset in the resultset
     * @return bytes array or null
     * @throws SQLException
     */
    protected byte[] extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        Blob blob = rs.getBlob(idx);
        // An empty blob is returned as null, the same as SQL NULL.
        if (blob == null || blob.length() == 0)
            return null;
        // Blob positions are 1-based; a length above Integer.MAX_VALUE is cut short by the int
        // cast.
        return blob.getBytes(1, (int)blob.length());
    }
}
