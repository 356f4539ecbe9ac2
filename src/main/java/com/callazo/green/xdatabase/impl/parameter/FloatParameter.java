/*
 * Represents a float query parameter, typed as FLOAT both for the parent number type and for null
 * binding. In prepared mode it renders as a placeholder, and its value object binds the Float at
 * the index given by setIndex; otherwise the value is inlined as text.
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

public class FloatParameter extends SQLNumberImpl implements Parameter<Float>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex is called.
     */
    private int index = -1;


    public FloatParameter() {
        super(SQLTypeImpl.Type.PARAMETER, Types.FLOAT);
    }

    public ParameterValue<Float> use(Float i) {
        return new FloatParameterValue(this, i);
    }

    private class FloatParameterValue extends ParameterValueImpl<Float> {

        private FloatParameterValue(ParameterPrivate parameter, Float value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            // Null goes through setNull because setFloat needs a primitive.
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.FLOAT);
            } else {
                ps.setFloat(parameter.getIndex(), value);
            }
        }

    }

    public String getValue(SQLContext context) throws DatabaseException {
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        // Float.toString produces the literal, so 1.5f yields 1.5 and 1e10f yields 1.0E10.
        return context.<Float>getParameterMatching(this).getValue().toString();
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
