/*
 * Represents an integer query parameter typed as INTEGER. In prepared mode it renders as a
 * placeholder, and the value object from use binds the Integer at the index given by setIndex; in
 * other modes the matching value is written inline.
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

public class IntParameter extends SQLNumberImpl implements Parameter<Integer>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex is called.
     */
    private int index = -1;


    public IntParameter() {
        super(SQLTypeImpl.Type.PARAMETER, Types.INTEGER);
    }

    public ParameterValue<Integer> use(Integer i) {
        return new IntegerParameterValue(this, i);
    }

    private class IntegerParameterValue extends ParameterValueImpl<Integer> {

        private IntegerParameterValue(ParameterPrivate parameter, Integer value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            // Null is bound with setNull, since unboxing null for setInt would throw.
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.INTEGER);
            } else {
                ps.setInt(parameter.getIndex(), value);
            }
        }

    }

    public String getValue(SQLContext context) throws DatabaseException {
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        // The literal is Integer.toString, so 42 renders as 42 and -7 as -7.
        return context.<Integer>getParameterMatching(this).getValue().toString();
    }
    
    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
