/*
 * Represents a long query parameter typed as BIGINT. In prepared mode it renders as a placeholder,
 * and the value object from use binds the Long at the index given by setIndex; in other modes the
 * matching value is written inline.
 */
package com.callazo.green.xdatabase.impl.parameter;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.ParameterValueImpl;
import com.callazo.green.xdatabase.impl.SQLContext;
import com.callazo.green.xdatabase.impl.SQLNumberImpl;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class LongParameter extends SQLNumberImpl implements Parameter<Long>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex is called.
     */
    private int index = -1;


    public LongParameter() {
        // BIGINT is the JDBC type for a 64-bit long, and it is reused for null binding.
        super(SQLTypeImpl.Type.PARAMETER, Types.BIGINT);
    }

    public ParameterValue<Long> use(Long l) {
        return new LongParameterValue(this, l);
    }

    private class LongParameterValue extends ParameterValueImpl<Long> {

        private LongParameterValue(ParameterPrivate parameter, Long value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.BIGINT);
            } else {
                ps.setLong(parameter.getIndex(), value);
            }
        }

    }

    public String getValue(SQLContext context) throws DatabaseException {
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        // Long.toString adds no suffix, so 5000000000L renders as 5000000000.
        return context.<Long>getParameterMatching(this).getValue().toString();
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
