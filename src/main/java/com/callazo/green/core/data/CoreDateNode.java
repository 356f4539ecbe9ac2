/*
 * Keeps a date node's value as text. Writes store dc.toString(), and reads parse the text back
 * through CJDateContent.parse. validate rejects VALUE text that fails to parse. getDbValue and
 * getDbCanonicalValueString do the same for the stored database string. getCompatibleDayOfWeek
 * maps a Calendar weekday to its index in CJDateContent's weekday table.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJRuntimeException;

import java.util.Calendar;

public class CoreDateNode extends WeakNode implements CJDateContentData {

    @Override
     public final void setValue(CJDateContent dc)
    {
        // A null date clears the stored string instead of writing any text.
        if (dc == null)
            super.setValueString(null);
        else
            super.setValueString(dc.toString());
    }

    @Override
    public final void setTransientValue(CJDateContent dc) {
        if (dc == null)
            super.setTransientValueString(null);
        else
            super.setTransientValueString(dc.toString());
    }

    @Override
    public final void validate(NodeAttribute attr, String s) throws CJDataValueException {
        super.validate(attr, s);

        // Only the VALUE attribute gets the date check, and only after the superclass has
        // validated it. A null string passes.
        if (attr == VALUE)
        {
            if (s != null) {
                try {
                    // Any exception from the parse, including a runtime one, is reported as a
                    // format error.
                    new CJDateContent().parse(s);
                } catch (Exception ex) {
                    throw new CJDataValueFormatException("Invalid date value \"" + s + "\"");
                }
            }
        }
    }

    @Override
    public final CJDateContent getValue() throws CJDataValueException
    {
        // A null string gives null, but an empty string gives an empty CJDateContent from
        // parseValue.
        if (getValueString() == null)
            return null;
        else
            return parseValue(getValueString());
    }

    @Override
    public CJDateContent getValue(CJDateContent defaultVal) {
        try {
            String s = getValueString();
            // Only a null string falls back to defaultVal. Unparseable text is rethrown as
            // CJRuntimeException with the same message.
            return (s == null) ? defaultVal : parseValue(s);
        } catch (CJDataValueException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    final CJDateContent getDbValue() throws CJDataValueException
    {
        if (getDbValueString() == null)
            return null;
        else
            return parseValue(getDbValueString());
    }

    @Override
    public final String getCanonicalValueString() throws CJDataValueException
    {
        // The value is parsed twice: once for the null check and once for the text.
        if (getValue() == null)
            return null;
        else
            return getValue().toString();
    }
    @Override
    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        if (getDbValue() == null)
            return null;
        else
            return getDbValue().toString();
    }

    private CJDateContent parseValue(String value) throws CJDataValueException {
        CJDateContent rval = new CJDateContent();

        try {
            // Null or empty text skips parsing and returns a new, unparsed CJDateContent.
            if (value != null && value.length() != 0)
                return rval.parse(value);
            return rval;
        }
        catch (Exception ex) {
            // Any parse failure is reported as corrupt stored data, naming this node.
            throw new CJDataValueFormatException("Database contains corrupt date value \"" + value + "\" for " + this);
        }
    }

    public static int getCompatibleDayOfWeek(Calendar cal)
    {    int calendarDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Returns the array position, not the Calendar constant. For example, if DAY_OF_WEEK
        // equals the entry at index 2, the result is 2, and it is -1 when no entry matches.
        for (int i = 0; i < CJDateContent.JavaUtilCalendayDaysOfWeek.length; i++) {
            if (calendarDayOfWeek == CJDateContent.JavaUtilCalendayDaysOfWeek[i]) {
                return i;
            }
        }
        return -1;
    }

    public CoreDateNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }
}
