package com.callazo.green.report.layout;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;

import org.jdom.xpath.XPath;

/**
 * One field of a report column (a field node below the column node): the query field it shows
 * (its name, and the element class it is selected as), or a constant text shown as it is.
 * A field of class "span-list" is a list that spans rows; it has no single value element.
 */
public class Field
{
    private static final CJTrace trace = new CJTrace(Field.class);

    public static final String CONSTANT_CLASS = "constant";
    public static final String SPAN_LIST_CLASS = "span-list";

    private final String name;
    private final String className;
    private final String value;

    public Field(CoreNode fieldNode)
    {
        // For a constant the node's value is the shown text; for any other class it is the query
        // field name.
        String v = fieldNode.getValueString();
        this.className = fieldNode.getAttribute(CoreNode.CLASS);
        if (CONSTANT_CLASS.equals(className))
        {
            // A constant has no query field, so the node's own name serves as its name.
            this.name = fieldNode.getReferenceName();
            this.value = v;
        }
        else
        {
            // A field node with no value falls back to its reference name, e.g. a node named
            // "temp" with no value selects field "temp".
            this.name = v == null || v.length() == 0 ? fieldNode.getReferenceName() : v;
            this.value = null;
        }
    }

    public Field(String name, String className, String value)
    {
        this.name = name;
        this.className = className;
        this.value = value;
    }

    /** The name of the query field (for constants, the node's name). */
    public String getName()
    {
        return name;
    }

    /** The element the field is selected as in the query ("field" when none). */
    public String getClassName()
    {
        return className;
    }

    /** The text of a constant field. */
    public String getValue()
    {
        return value;
    }

    public boolean isConstant()
    {
        // A field with no class is not a constant, so it is queried.
        return CONSTANT_CLASS.equals(className);
    }

    public boolean isASpanList()
    {
        return SPAN_LIST_CLASS.equals(className);
    }

    /** Constants are not asked for in the query. */
    public boolean includeInQuery()
    {
        return !isConstant();
    }

    /**
     * @return the XPath selecting the field's element in a result item, null for constants
     */
    public XPath getFieldXpath()
    {
        if (isConstant())
            return null;
        // The name is put into an XPath string literal, e.g. "temp" gives child::*[@name='temp'].
        return ReportColumn.fieldXpath(name);
    }

    public String toString()
    {
        // For example, "temp (span-list)", or just "temp" when there is no class.
        return name + (className == null ? "" : " (" + className + ")");
    }
}
