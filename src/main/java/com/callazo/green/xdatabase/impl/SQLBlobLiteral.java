/*
 * Holds a byte-array literal that is always sent as a prepared-statement parameter, since the
 * superclass constructor renders it as "?". When binding, null goes through the bridge's null
 * handler; otherwise the bridge decides between a length-bounded binary stream and a SerialBlob.
 */
package com.callazo.green.xdatabase.impl;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class SQLBlobLiteral extends SQLBlobImpl {

    private final byte[] value;

    public SQLBlobLiteral(byte[] value){
        super(Type.LITERAL, value);
        this.value = value;
    }

    public byte[] getBlobValue(){
        return value;
    }

    @Override
    public boolean setValueOnPreparedStatement(DatabaseImpl database, PreparedStatement preparedStatement, int index) throws SQLException {
        if (value == null)
            database.getBridge().setBlobToNull(preparedStatement, index);
        else {
            if (database.getBridge().setBlobUsingBinaryStream())
                preparedStatement.setBinaryStream(index, new ByteArrayInputStream(value), value.length);
            else {
                preparedStatement.setBlob(index, new SerialBlob(value));
            }
        }
        return true;
    }

    @Override
    public boolean requiresPreparedStatement(){
        return true;
    }
}
