package com.callazo.green.report.engine;

/**
 * Field whose value is a boolean, written as "true" or "false".
 */
public class BooleanField extends Field
{
    protected String format(Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof Boolean)
            return ((Boolean)obj).booleanValue() ? "true" : "false";
        // Other objects go through their text form, so Integer 1 gives "true".
        return format(obj.toString());
    }

    /**
     * Normalises a text form ("true", "1", "on", "yes", any case, are true) to "true"/"false";
     * null stays null.
     */
    public static String format(String value)
    {
        if (value == null)
            return null;
        String v = value.trim();
        // Everything else gives "false", including "", "0", "no" and "off". For example, " Yes "
        // gives "true".
        boolean b = v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes");
        return b ? "true" : "false";
    }
}
