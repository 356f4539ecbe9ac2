/*
 * Turns text from table expressions into a count or a start-of-day calendar. Each accepts either a
 * literal value or the name of a table variable, which is looked up in the given execution
 * context. Both methods report unusable input as a TableException.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.variable.TableVariable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class DateRangeUtil {

    /**
     * A literal integer is tried first, so text such as "5" never reaches the variable lookup. A
     * variable holding any Number is truncated toward zero by intValue, so 2.9 gives 2. Unknown
     * names and non-numeric values fall through to the exception.
     */
    public int extractCount(String countString, ExecutionContext executionContext) throws TableException {
        try {
            return Integer.parseInt(countString);
        } catch (NumberFormatException e) {
            TableVariable countVar = executionContext.getTableVariable(countString);
            if (countVar != null) {
                Object variableValue = countVar.getValue();
                if (variableValue instanceof Number)
                    return ((Number) variableValue).intValue();
            }
        }

        throw new TableException("Count invalid. \"" + countString + "\" must be a variable name or number");
    }

    public Calendar extractDate(String intervalStartDateString, ExecutionContext executionContext) throws TableException {
        if (intervalStartDateString == null)
            throw new TableException("date is null");

        String useValue = intervalStartDateString;
        Date dateValue = null;

        // Unlike the count, the variable lookup comes before parsing, so a matching variable name
        // always wins over treating the text as a literal date.
        TableVariable startDateVar = executionContext.getTableVariable(intervalStartDateString);
        if (startDateVar != null) {
            Object varValue = startDateVar.getValue();
            if (varValue instanceof Date)   // We accept a Date as well as a String representation
                dateValue = (Date) varValue;
            else
                useValue = varValue.toString();
        }

        if (dateValue == null) {
            try {
                // A new format is made on each call, so no SimpleDateFormat instance is shared. It
                // is lenient by default, so an out-of-range month such as 13 rolls into the
                // following year instead of failing.
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                dateValue = format.parse(useValue);
            } catch (ParseException e) {
                throw new TableException("Cannot parse start date \"" + useValue + "\"", e);
            }
        }

        return makeCalendarAtStartOfDay(dateValue);
    }

    /**
     * The incoming startDate can have a timestamp. The result has the time zeroed to the start of day.
     */
    private @NotNull Calendar makeCalendarAtStartOfDay(Date startDate) {
        Calendar intervalBegin;

        intervalBegin = new GregorianCalendar();
        intervalBegin.setTime(startDate);

        intervalBegin.set(Calendar.HOUR_OF_DAY, 0);
        intervalBegin.set(Calendar.MINUTE, 0);
        intervalBegin.set(Calendar.SECOND, 0);
        return intervalBegin;
    }

}
