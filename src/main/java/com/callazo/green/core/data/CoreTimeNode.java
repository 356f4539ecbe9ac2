/*
 * A node whose value string holds a time in CJTimeContent's string form. The setters format a
 * CJTimeContent with toString, and every getter parses the string back through parseValue.
 * validate runs the same parse on a new VALUE string, so a string that does not parse is refused
 * with CJDataValueFormatException. A null string means no value, while an empty string yields a
 * fresh default CJTimeContent.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;

/**
 * Time node within the Core Database (schedule transition times, BACnet time values). The value
 * is kept in the CJTimeContent string form.
 */
public class CoreTimeNode extends WeakNode
{
    public CoreTimeNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public final void setValue(CJTimeContent tc)
    {
        super.setValueString(tc == null ? null : tc.toString());
    }

    public final void setTransientValue(CJTimeContent tc)
    {
        super.setTransientValueString(tc == null ? null : tc.toString());
    }

    @Override
    public final void validate(NodeAttribute attr, String s) throws CJDataValueException
    {
        super.validate(attr, s);
        if (attr == VALUE && s != null && s.length() != 0)
            parseValue(s);
    }

    /**
     * @return the time, or null when there is no value
     */
    public final CJTimeContent getValue() throws CJDataValueException
    {
        String s = getValueString();
        return (s == null) ? null : parseValue(s);
    }

    /**
     * Unlike getValue(), a null string gives defaultVal, and a parse failure is rethrown unchecked
     * as CJRuntimeException. The schedule's time ordering passes a new CJTimeContent here.
     */
    public final CJTimeContent getValue(CJTimeContent defaultVal)
    {
        try
        {
            String s = getValueString();
            return (s == null) ? defaultVal : parseValue(s);
        }
        catch (CJDataValueException e)
        {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    final CJTimeContent getDbValue() throws CJDataValueException
    {
        String s = getDbValueString();
        return (s == null) ? null : parseValue(s);
    }

    @Override
    public final String getCanonicalValueString() throws CJDataValueException
    {
        // Parsing and then calling toString returns the value in the form CJTimeContent writes,
        // not the raw stored string.
        CJTimeContent tc = getValue();
        return tc == null ? null : tc.toString();
    }

    @Override
    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        String s = getDbValueString();
        return s == null ? null : parseValue(s).toString();
    }

    private CJTimeContent parseValue(String s) throws CJDataValueException
    {
        CJTimeContent tc = new CJTimeContent();
        // An empty string skips parse and returns the unparsed default instance.
        if (s.length() == 0)
            return tc;
        try
        {
            return tc.parse(s);
        }
        catch (CJDataValueException e)
        {
            // The message names the rejected string and this node, and the cause thrown by parse
            // is not kept.
            throw new CJDataValueFormatException("Invalid time value \"" + s + "\" for " + this);
        }
    }
}
