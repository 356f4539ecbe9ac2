/*
 * Represents a date query parameter that renders either as a JDBC placeholder or as an escaped
 * timestamp literal, depending on the SQLContext. use attaches a Date to this parameter, and the
 * value object binds it at the index set through setIndex, which must be assigned before binding.
 */
package com.callazo.green.xdatabase.impl.parameter;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.ParameterValueImpl;
import com.callazo.green.xdatabase.impl.SQLContext;
import com.callazo.green.xdatabase.impl.SQLDateImpl;
import com.callazo.green.xdatabase.impl.SQLDateLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateParameter extends SQLDateImpl implements Parameter<Date>,ParameterPrivate {

    /**
     * Binding position, which stays -1 until setIndex is called.
     */
    private int index = -1;


    public DateParameter() {
        super(SQLTypeImpl.Type.PARAMETER);
    }

    public ParameterValue<Date> use(Date d) {
        return new DateParameterValue(this, d);
    }

    private class DateParameterValue extends ParameterValueImpl<Date> {

        private DateParameterValue(ParameterPrivate parameter, Date value) {
            super(parameter, value);
        }

        public void setValueOnPreparedStatement(PreparedStatement ps) throws SQLException {
            if(value==null) {
                ps.setNull(parameter.getIndex(), Types.TIMESTAMP);
            } else {
                // The Timestamp is built from epoch milliseconds, so the time of day survives; a
                // null value is instead bound as a typed TIMESTAMP null.
                ps.setTimestamp(parameter.getIndex(), new Timestamp(value.getTime()));
            }
        }

    }



    public String getValue(SQLContext context) throws DatabaseException {
        if(context.isUsingPreparedStatement()) {
            return "?";
        }
        Date date = context.<Date>getParameterMatching(this).getValue();
        // The Calendar takes the default time zone and locale before it is formatted.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return SQLDateLiteral.formatAsEscapedTimestamp(cal);
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
