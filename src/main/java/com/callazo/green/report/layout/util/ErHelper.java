package com.callazo.green.report.layout.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Reads and writes the values of the named child nodes of report definition nodes (page size,
 * margins, styles, options). A missing parent or child reads as null (or the default) and is not
 * written.
 */
public class ErHelper
{
    private ErHelper()
    {
    }

    /**
     * @return the value of the child, or null when the parent or the child is missing
     */
    public static String getCoreNodeValue(CoreNode parent, String childName)
    {
        if (parent == null)
            return null;
        try
        {
            // A missing child surfaces as CoreNotFoundException and reads as null.
            return parent.getChild(childName).getValueString();
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * @return the value of the child, or the default when there is no value
     */
    public static String getChildNodeValueDefault(CoreNode parent, String childName, String defaultValue)
    {
        String value = getCoreNodeValue(parent, childName);
        // An empty value also gives the default.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    /**
     * @return true when the child's value is true ("true" or "1")
     */
    public static boolean getCoreNodeBooleanValue(CoreNode parent, String childName)
    {
        String value = getCoreNodeValue(parent, childName);
        if (value == null)
            return false;
        // The value is trimmed, so "TRUE" or " 1 " count as true; null, empty and anything else
        // are false.
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * Sets the value of the child; does nothing when the parent or the child is missing.
     */
    public static void setCoreNodeValue(CoreNode parent, String childName, String value)
    {
        if (parent == null)
            return;
        try
        {
            // Null is written as an empty string, which reads back as the default through
            // getChildNodeValueDefault.
            parent.getChild(childName).setValueString(value == null ? "" : value);
        }
        catch (CoreNotFoundException e)
        {
            // nothing to set
        }
    }

    public static void setCoreNodeBooleanValue(CoreNode parent, String childName, boolean value)
    {
        // Writes "true" or "false", which getCoreNodeBooleanValue reads back.
        setCoreNodeValue(parent, childName, value ? "true" : "false");
    }
}
