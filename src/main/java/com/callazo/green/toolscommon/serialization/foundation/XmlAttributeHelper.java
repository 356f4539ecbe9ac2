/*
 * Converts typed values to and from the text of attributes on JDOM elements. Setters write each
 * value's Java text form. Getters parse that text back and fall back to the caller's default when
 * the attribute is absent or its text does not parse. The overload is chosen by the type of the
 * value or default passed, so one attribute can be read as text, number or flag.
 */
package com.callazo.green.toolscommon.serialization.foundation;

import org.jdom.Element;

/**
 * Reads and writes typed attribute values of XML elements; a missing or unreadable attribute
 * gives the default asked for.
 */
public class XmlAttributeHelper
{
    public void setAttributeValue(Element element, String attribute, String value)
    {
        // A null string removes the attribute instead of writing it, so a later read with a
        // default returns that default.
        if (value == null)
            element.removeAttribute(attribute);
        else
            element.setAttribute(attribute, value);
    }

    public void setAttributeValue(Element element, String attribute, int value)
    {
        element.setAttribute(attribute, Integer.toString(value));
    }

    public void setAttributeValue(Element element, String attribute, double value)
    {
        element.setAttribute(attribute, Double.toString(value));
    }

    public void setAttributeValue(Element element, String attribute, boolean value)
    {
        element.setAttribute(attribute, Boolean.toString(value));
    }

    /**
     * @return the value of the attribute, or null when it is missing
     */
    public String getAttributeValue(Element element, String attribute)
    {
        return element.getAttributeValue(attribute);
    }

    public String getAttributeValue(Element element, String attribute, String defaultValue)
    {
        String value = element.getAttributeValue(attribute);
        return value == null ? defaultValue : value;
    }

    public int getAttributeValue(Element element, String attribute, int defaultValue)
    {
        String value = element.getAttributeValue(attribute);
        try
        {
            // Whitespace is trimmed first, so " 42 " reads as 42, while "4.2" or "abc" throw and
            // fall to the default below.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public double getAttributeValue(Element element, String attribute, double defaultValue)
    {
        String value = element.getAttributeValue(attribute);
        try
        {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getAttributeValue(Element element, String attribute, boolean defaultValue)
    {
        String value = element.getAttributeValue(attribute);
        // Boolean.parseBoolean never throws: only "true" in any case gives true, so "1" or "yes"
        // read as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
