/*
 * Represents a string query parameter that renders as a placeholder for prepared statements or as
 * a quoted SQL literal otherwise. use attaches a String to this parameter, and its value object
 * binds the text at the index given by setIndex, typed as VARCHAR when null.
 */
package com.callazo.green.xdatabase.impl.parameter;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.ParameterValueImpl;
import com.callazo.green.xdatabase.impl.SQLContext;
import com.callazo.green.xdatabase.impl.SQLStringImpl;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class StringParameter extends SQLStringImpl implements Parameter<String>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex is called.
     */
    private int index = -1;


    public StringParameter() {
        super(SQLTypeImpl.Type.PARAMETER);
    }

    public ParameterValue<String> use(String s) {
        return new StringParameterValue(this, s);
    }

    private class StringParameterValue extends ParameterValueImpl<String> {

        private StringParameterValue(ParameterPrivate parameter, String value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.VARCHAR);
            } else {
                ps.setString(parameter.getIndex(), value);
            }
        }

    }

    public String getValue(SQLContext context) throws DatabaseException {
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        // Used only in inline mode; the text comes from the context's matching parameter value.
        return toSqlLiteral(context.<String>getParameterMatching(this).getValue());
    }

    /**
     * Null becomes the bare keyword NULL; other text is wrapped in single quotes with each
     * embedded quote doubled, so it's becomes 'it''s'.
     */
    private static String toSqlLiteral(String s) {
        if(s==null) {
            return "NULL";
        }
        return "'" + s.replace("'", "''") + "'";
    }
    
    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
