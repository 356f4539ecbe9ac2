/*
 * Represents a boolean query parameter that renders either as a JDBC placeholder or as an inline
 * literal, depending on the SQLContext. use pairs a concrete value with this parameter, and the
 * resulting value object later binds it at the position stored by setIndex, so setIndex must run
 * before binding.
 */
package com.callazo.green.xdatabase.impl.parameter;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.ParameterValueImpl;
import com.callazo.green.xdatabase.impl.SQLBoolImpl;
import com.callazo.green.xdatabase.impl.SQLContext;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanParameter extends SQLBoolImpl implements Parameter<Boolean>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex assigns one.
     */
    private int index = -1;

    public BooleanParameter() {
        super(SQLTypeImpl.Type.PARAMETER);
    }

    public ParameterValue<Boolean> use(Boolean b) {
        return new BooleanParameterValue(this, b);
    }

    private class BooleanParameterValue extends ParameterValueImpl<Boolean> {

        private BooleanParameterValue(ParameterPrivate parameter, Boolean value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.BIT);
            } else {
                ps.setBoolean(parameter.getIndex(), value);
            }
        }

    }

    public String getValue(SQLContext context) throws DatabaseException {
        // In prepared mode it emits "?" and leaves binding to the value object; otherwise the
        // matching value is inlined, so true becomes true.
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        return context.<Boolean>getParameterMatching(this).getValue().toString();
    }
    
    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
