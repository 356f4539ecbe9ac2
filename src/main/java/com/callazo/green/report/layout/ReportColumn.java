package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.DefaultHeaderCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.report.layout.util.ErHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * One column of a report datasource layout: a column node (type 58) below the datasource node.
 * <ul>
 * <li>attributes: class (field group class, e.g. "datasource" or "compound-list"), schema-ref,
 * implied, group-by, type-of-data, formatter, time-units, time-period, time-of-day-start/-end;</li>
 * <li>value children: header, alt-header, header-formatter, value-to-display, order, width,
 * width-units, digits, show-date, show-time, halign, valign, header-halign, header-valign,
 * group-field-name, scale-to-title, scale-to-alt-title, border-&lt;side&gt;-width/-color and
 * header-border-&lt;side&gt;-width/-color (side top, bottom, left, right);</li>
 * <li>field nodes (type 60, see {@link Field}), option nodes (type 65: class = option name, value)
 * and restrict nodes (type 59) restricting the sources of the column;</li>
 * <li>nested datasources (type 57), added by the datasource layout.</li>
 * </ul>
 * Values not set read as null (strings), false or 0.
 */
public class ReportColumn
{
    private static final CJTrace trace = new CJTrace(ReportColumn.class);

    public static final short COLUMN_TYPE = 58;
    public static final short FIELD_TYPE = 60;
    public static final short OPTION_TYPE = 65;
    public static final short RESTRICT_TYPE = 59;
    /** Node type of the string value children. */
    private static final short STRING_NODE_TYPE = 407;

    /** Stands for "no such column"; it has no node and reads as empty. */
    public static final ReportColumn EmptyColumn = new ReportColumn();

    /**
     * The order gives the border index used in applyLayout: top 1, bottom 2, left 3, right 4.
     * Reordering it moves widths to other sides.
     */
    private static final String[] SIDES = {"top", "bottom", "left", "right"};

    private final CoreNode columnNode;
    private final ReportLayoutDefinition layoutDefinition;
    private final List<DatasourceLayout> datasources = new ArrayList<DatasourceLayout>();
    private final List<Field> fields = new ArrayList<Field>();
    private ReportAttributes cellFontAttributes = new ReportAttributes();
    private ReportAttributes headerFontAttributes = new ReportAttributes();

    /**
     * This is used only for EmptyColumn. With no node, getName gives "", attributes read null,
     * options give their default, there are no restrictions, and writes are ignored.
     */
    private ReportColumn()
    {
        columnNode = null;
        layoutDefinition = null;
    }

    /** The column of an existing column node. */
    public ReportColumn(CoreNode columnNode, ReportLayoutDefinition layoutDefinition)
    {
        this.columnNode = columnNode;
        this.layoutDefinition = layoutDefinition;
        // A sorted copy of the field nodes is used, so the fields follow CoreNodeUtility.sort and
        // the node's child list is left untouched.
        List<CoreNode> fieldNodes = CoreNodeUtility.sort(new ArrayList<CoreNode>(columnNode.getChildrenByType(FIELD_TYPE)));
        for (CoreNode n : fieldNodes)
            fields.add(new Field(n));
    }

    /** A new, empty column below the datasource node. */
    public ReportColumn(CoreNode datasourceNode)
    {
        // The name is made unique from "column" below the datasource node.
        this(datasourceNode, datasourceNode.makeUniqueRefName("column"));
    }

    /** A new, empty column of the given name below the datasource node. */
    public ReportColumn(CoreNode datasourceNode, String name)
    {
        // A new column has no layout definition, so its where clause is built without a param
        // node.
        this(datasourceNode.createChild(COLUMN_TYPE, name), (ReportLayoutDefinition)null);
    }

    static XPath fieldXpath(String fieldName)
    {
        try
        {
            // The name goes between single quotes. A name holding a quote gives an invalid
            // expression, which is rethrown below.
            return XPath.newInstance("child::*[@name='" + fieldName + "']");
        }
        catch (JDOMException e)
        {
            // The exception is unchecked, so callers building XPaths need not declare JDOM
            // exceptions.
            throw new CJRuntimeException("Invalid field name " + fieldName, e);
        }
    }

    public CoreNode getColumnNode()
    {
        return columnNode;
    }

    public String getName()
    {
        // EmptyColumn reads as "".
        return columnNode == null ? "" : columnNode.getReferenceName();
    }

    // ---- node access helpers

    private String attr(NodeAttribute a)
    {
        return columnNode == null ? null : columnNode.getAttribute(a);
    }

    private void setAttr(NodeAttribute a, String value)
    {
        // Writes on a column without a node are dropped silently.
        if (columnNode == null)
            return;
        try
        {
            columnNode.setAttribute(a, value);
        }
        catch (CJException e)
        {
            // The checked exception is turned into a runtime one, so the setters declare nothing.
            throw new CJRuntimeException("Cannot set " + a + " of report column " + getName() + ": " + e.getMessage(), e);
        }
    }

    private String child(String name)
    {
        return ErHelper.getCoreNodeValue(columnNode, name);
    }

    private boolean childBool(String name)
    {
        return ErHelper.getCoreNodeBooleanValue(columnNode, name);
    }

    private int childInt(String name)
    {
        String v = child(name);
        try
        {
            // Surrounding blanks are trimmed, e.g. " 12 " gives 12. Null, empty or non-numeric
            // text gives 0, so 0 also stands for "not set".
            return v == null || v.length() == 0 ? 0 : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Sets the value of a value child, creating the child when missing. */
    private void setChild(String name, String value)
    {
        if (columnNode == null)
            return;
        // A missing child is created first as a string value node, so the value has a child to go
        // to.
        if (!columnNode.hasChild(name))
            columnNode.createChild(STRING_NODE_TYPE, name);
        ErHelper.setCoreNodeValue(columnNode, name, value);
    }

    // ---- definition

    public String getHeader()
    {
        return child("header");
    }

    public void setHeader(String header)
    {
        setChild("header", header);
    }

    public String getAlternateHeader()
    {
        return child("alt-header");
    }

    public boolean hasAlternateHeader()
    {
        String alt = getAlternateHeader();
        return alt != null && alt.length() > 0;
    }

    public String getHeaderFormatter()
    {
        return child("header-formatter");
    }

    public String getFormatter()
    {
        return attr(CoreNodeConstants.FORMATTER);
    }

    public void setFormatter(String formatter)
    {
        setAttr(CoreNodeConstants.FORMATTER, formatter);
    }

    public String getTypeOfData()
    {
        String t = attr(CoreNodeConstants.TYPE_OF_DATA);
        // This gives "" rather than null, so callers can compare without a null check.
        return t == null ? "" : t;
    }

    public void setTypeOfData(String typeOfData)
    {
        setAttr(CoreNodeConstants.TYPE_OF_DATA, typeOfData);
    }

    public String getValueToDisplay()
    {
        return child("value-to-display");
    }

    public void setValueToDisplay(String value)
    {
        setChild("value-to-display", value);
    }

    public String getSchemaRef()
    {
        return attr(CoreNodeConstants.SCHEMA_REF);
    }

    public String getFieldGroupClass()
    {
        return attr(CoreNodeConstants.CLASS);
    }

    public String getGroupFieldName()
    {
        return child("group-field-name");
    }

    public boolean isImplied()
    {
        // Only "true" in any case counts. A missing or other value is false, and the same holds
        // for isGroupBy.
        return "true".equalsIgnoreCase(attr(CoreNodeConstants.IMPLIED));
    }

    public boolean isGroupBy()
    {
        return "true".equalsIgnoreCase(attr(CoreNodeConstants.GROUP_BY));
    }

    public int getOrder()
    {
        return childInt("order");
    }

    public void setOrder(int order)
    {
        setChild("order", String.valueOf(order));
    }

    public String getWidth()
    {
        return child("width");
    }

    public void setWidth(String width)
    {
        setChild("width", width);
    }

    /** @throws CoreNotFoundException if the column has no width of its own */
    public String getColumnWidth() throws CoreNotFoundException
    {
        // Unlike getWidth, an empty width counts as missing here and throws.
        return requiredChild("width");
    }

    /** Key the width of this column is kept under (its name). */
    public String getColumnWidthKey()
    {
        // The key is the column's name, so renaming the column changes the key.
        return getName();
    }

    /** @throws CoreNotFoundException if the column has no width units */
    public String getWidthUnits() throws CoreNotFoundException
    {
        return requiredChild("width-units");
    }

    public void setWidthUnits(String units)
    {
        setChild("width-units", units);
    }

    /**
     * @return "true", "false" or "nowrap" (scale to the title without wrapping)
     * @throws CoreNotFoundException if the column does not say
     */
    public String getScaleToTitle() throws CoreNotFoundException
    {
        return requiredChild("scale-to-title");
    }

    /** @return as getScaleToTitle, for the alternate title */
    public String getScaleToAltTitle() throws CoreNotFoundException
    {
        return requiredChild("scale-to-alt-title");
    }

    private String requiredChild(String name) throws CoreNotFoundException
    {
        String value = child(name);
        // An empty value is treated like a missing one.
        if (value == null || value.length() == 0)
            throw new CoreNotFoundException("Report column " + getName() + " has no " + name);
        return value;
    }

    /** @return the digits shown past the decimal point, 0 when not set */
    public int getDigitsPastDecimal()
    {
        return childInt("digits");
    }

    public void setDigitsPastDecimal(String digits)
    {
        setChild("digits", digits);
    }

    public boolean getFormatShowDate()
    {
        return childBool("show-date");
    }

    public void setFormatShowDate(String show)
    {
        setChild("show-date", show);
    }

    public boolean getFormatShowTime()
    {
        return childBool("show-time");
    }

    public void setFormatShowTime(String show)
    {
        setChild("show-time", show);
    }

    public String getTimeUnit()
    {
        return attr(CoreNodeConstants.TIME_UNITS);
    }

    public void setTimeUnit(String unit)
    {
        setAttr(CoreNodeConstants.TIME_UNITS, unit);
    }

    public String getTimePeriod()
    {
        return attr(CoreNodeConstants.TIME_PERIOD);
    }

    public void setTimePeriod(String period)
    {
        setAttr(CoreNodeConstants.TIME_PERIOD, period);
    }

    public String getBeginningTime()
    {
        return attr(CoreNodeConstants.TIME_OF_DAY_START);
    }

    public void setBeginningTime(String time)
    {
        setAttr(CoreNodeConstants.TIME_OF_DAY_START, time);
    }

    public String getEndingTime()
    {
        return attr(CoreNodeConstants.TIME_OF_DAY_END);
    }

    public void setEndingTime(String time)
    {
        setAttr(CoreNodeConstants.TIME_OF_DAY_END, time);
    }

    /** A column whose values depend on a time range (it has time units). */
    public boolean isDateAware()
    {
        String units = getTimeUnit();
        return units != null && units.length() > 0;
    }

    /**
     * @return the value of the option (an option node whose class is the name), else the default
     */
    public boolean getBooleanOption(String name, boolean defaultValue)
    {
        if (columnNode == null)
            return defaultValue;
        for (Iterator it = columnNode.getChildrenByType(OPTION_TYPE).iterator(); it.hasNext();)
        {
            CoreNode option = (CoreNode)it.next();
            // An option matches by its class or by its reference name, and the first match found
            // wins.
            if (name.equals(option.getAttribute(CoreNodeConstants.CLASS)) || name.equals(option.getReferenceName()))
            {
                String v = option.getValueString();
                // "true" in any case or "1" gives true. Other non-empty text, e.g. "yes", gives
                // false. Empty or missing gives the default.
                return v == null || v.length() == 0 ? defaultValue : "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
            }
        }
        return defaultValue;
    }

    // ---- fields and datasources

    public List getDsFields()
    {
        // This is the column's own list, not a copy; changes made through it change the column's
        // fields.
        return fields;
    }

    public boolean hasFields()
    {
        return !fields.isEmpty();
    }

    public boolean hasASpanList()
    {
        for (Field f : fields)
            if (f.isASpanList())
                return true;
        return false;
    }

    /**
     * @return the XPath selecting the element of the named field in a result item
     */
    public XPath getColumnFieldXpath(String fieldName)
    {
        // The name is not checked against the fields of this column.
        return fieldXpath(fieldName);
    }

    public void addDatasource(DatasourceLayout datasource)
    {
        datasources.add(datasource);
    }

    public List getDatasource()
    {
        return datasources;
    }

    public boolean hasDatasources()
    {
        return !datasources.isEmpty();
    }

    /**
     * @return the where clause of a field group datasource column (its restrict nodes)
     */
    public Where getFieldGroupwhereClause()
    {
        // A column made below a datasource node has no layout definition, so the where clause gets
        // no param node.
        if (layoutDefinition == null)
            return new Where(columnNode, null);
        return new Where(columnNode, layoutDefinition.getParamNode(), layoutDefinition.getReportLayoutElement());
    }

    // ---- source restrictions

    private List<CoreNode> restrictNodes()
    {
        if (columnNode == null)
            return new ArrayList<CoreNode>();
        // The list is a copy, so callers can delete restriction nodes while they loop over it.
        return new ArrayList<CoreNode>(columnNode.getChildrenByType(RESTRICT_TYPE));
    }

    /**
     * Restricts the column's sources: only sources whose field (className) matches the value by the
     * operation.
     */
    public void addSourceRestriction(String className, String value, String operation)
    {
        try
        {
            new Restrict(columnNode, className, value, operation, null);
        }
        catch (CJException e)
        {
            throw new CJRuntimeException("Cannot add restriction to report column " + getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the values of the column's source restrictions (not the reference name one)
     */
    public List<String> getSourceRestrictions()
    {
        List<String> result = new ArrayList<String>();
        for (CoreNode n : restrictNodes())
        {
            // The reference-name-path restriction is kept apart (see getReferenceNameRestriction)
            // and is not listed here.
            if (!"reference-name-path".equals(n.getAttribute(CoreNodeConstants.OPERATION)))
                result.add(n.getValueString());
        }
        return result;
    }

    /** Removes the source restrictions with the value. */
    public void deleteSourceRestriction(String value)
    {
        for (CoreNode n : restrictNodes())
        {
            // A null value removes nothing. Every restriction with an equal value is removed, not
            // only the first.
            if (value != null && value.equals(n.getValueString()))
            {
                try
                {
                    n.delete();
                }
                catch (CoreDatabaseException e)
                {
                    // A failed delete is only traced, and only when tracing is on. The loop goes
                    // on and the caller gets no exception.
                    if (trace.general)
                        trace.error("Cannot delete restriction " + n.getReferenceName() + " of column " + getName(), e);
                }
            }
        }
    }

    /**
     * @return the location path of the reference name restriction, or null
     */
    public String getReferenceNameRestriction()
    {
        for (CoreNode n : restrictNodes())
        {
            if ("reference-name-path".equals(n.getAttribute(CoreNodeConstants.OPERATION)))
                return n.getAttribute(CoreNodeConstants.LOCATION_PATH);
        }
        return null;
    }

    /** Sets the reference name (location path) restriction, replacing an earlier one. */
    public void addReferenceNameRestriction(String path)
    {
        // Earlier reference-name-path restrictions are deleted first. One that cannot be deleted
        // stays, and the getter returns the first one it finds.
        for (CoreNode n : restrictNodes())
        {
            if ("reference-name-path".equals(n.getAttribute(CoreNodeConstants.OPERATION)))
            {
                try
                {
                    n.delete();
                }
                catch (CoreDatabaseException e)
                {
                    if (trace.general)
                        trace.error("Cannot delete restriction " + n.getReferenceName(), e);
                }
            }
        }
        try
        {
            // This restriction has no class or value; only its location path is set.
            Restrict r = new Restrict(columnNode, null, null, "reference-name-path", null);
            r.setLocationPath(path);
        }
        catch (CJException e)
        {
            throw new CJRuntimeException("Cannot add restriction to report column " + getName() + ": " + e.getMessage(), e);
        }
    }

    // ---- formatting

    public String getHorizontalAlignment()
    {
        return child("halign");
    }

    public void setHorizontalAlignment(String align)
    {
        setChild("halign", align);
    }

    public String getVerticalAlignment()
    {
        return child("valign");
    }

    public void setVerticalAlignment(String align)
    {
        setChild("valign", align);
    }

    public String getHeaderHorizontalAlignment()
    {
        return child("header-halign");
    }

    public void setHeaderHorizontalAlignment(String align)
    {
        setChild("header-halign", align);
    }

    public String getHeaderVerticalAlignment()
    {
        return child("header-valign");
    }

    public void setHeaderVerticalAlignment(String align)
    {
        setChild("header-valign", align);
    }

    /** @return the border width of a side as stored, or null */
    public String getBorderWidth(String side)
    {
        return child("border-" + side + "-width");
    }

    public void setBorderWidth(String side, int width)
    {
        setChild("border-" + side + "-width", String.valueOf(width));
    }

    public String getBorderColor(String side)
    {
        return child("border-" + side + "-color");
    }

    public void setBorderColor(String side, String color)
    {
        setChild("border-" + side + "-color", color);
    }

    /** @return the header border width of a side as stored, or null */
    public String getHeaderBorderWidth(String side)
    {
        return child("header-border-" + side + "-width");
    }

    public void setHeaderBorderWidth(String side, int width)
    {
        setChild("header-border-" + side + "-width", String.valueOf(width));
    }

    public String getHeaderBorderColor(String side)
    {
        return child("header-border-" + side + "-color");
    }

    public void setHeaderBorderColor(String side, String color)
    {
        setChild("header-border-" + side + "-color", color);
    }

    /**
     * Sets the font of the cells (fontType 1) or of the header (2); null values leave that
     * property to the report's default font.
     */
    public void setFontStyle(int fontType, String font, String weight, String color, String size)
    {
        ReportAttributes a = new ReportAttributes();
        // Each call replaces the whole attribute set, so properties passed as null are not kept
        // from a previous call.
        if (font != null)
            a.setFontFamily(font);
        if (weight != null)
            a.setFontWeight(weight);
        if (color != null)
            a.setFontColor(color);
        if (size != null)
            a.setFontSize(size);
        // Only 2 selects the header; every other fontType sets the cell font.
        if (fontType == 2)
            headerFontAttributes = a;
        else
            cellFontAttributes = a;
    }

    public ReportAttributes getCellFontAttributes()
    {
        return cellFontAttributes;
    }

    public ReportAttributes getHeaderFontAttributes()
    {
        return headerFontAttributes;
    }

    /**
     * @return the attributes of the column's data cells: the cell defaults, with the column's
     *         alignment and borders where set
     */
    public ReportAttributes getCellLevelAttributes()
    {
        ReportAttributes a = new DefaultCellAttributes();
        // The empty prefix reads border-top-width and so on.
        applyLayout(a, "", getHorizontalAlignment(), getVerticalAlignment());
        return a;
    }

    /**
     * @return the attributes of the column's header cell: the header defaults, with the column's
     *         header alignment and borders where set
     */
    public ReportAttributes getColumnHeaderCellAttributes()
    {
        ReportAttributes a = new DefaultHeaderCellAttributes();
        // The "header-" prefix reads header-border-top-width and so on.
        applyLayout(a, "header-", getHeaderHorizontalAlignment(), getHeaderVerticalAlignment());
        return a;
    }

    /** The alternate header cell is formatted as the header cell. */
    public ReportAttributes getColumnAltHeaderCellAttributes()
    {
        return getColumnHeaderCellAttributes();
    }

    private void applyLayout(ReportAttributes a, String prefix, String halign, String valign)
    {
        if (halign != null && halign.length() > 0)
            a.setHorizontalAlignment(halign);
        if (valign != null && valign.length() > 0)
            a.setVerticalAlignment(valign);
        for (int i = 0; i < SIDES.length; i++)
        {
            String width = child(prefix + "border-" + SIDES[i] + "-width");
            if (width != null && width.length() > 0)
            {
                try
                {
                    // The side index counts from 1 in SIDES order.
                    a.setBorderWidth(i + 1, Integer.parseInt(width.trim()));
                }
                catch (NumberFormatException e)
                {
                    // not a number: the default stays
                }
            }
            String color = child(prefix + "border-" + SIDES[i] + "-color");
            if (color != null && color.length() > 0)
                a.stuffStyle("border-" + SIDES[i] + "-color", color);
        }
        String width = getWidth();
        // A width ending in "*" is not written as a style. Otherwise the units are appended, e.g.
        // "2.5" with units "cm" gives "2.5cm", and without units just "2.5". Header cells get the
        // column width too.
        if (width != null && width.length() > 0 && !width.endsWith("*"))
            a.setWidthStyle(width + (child("width-units") == null ? "" : child("width-units")));
    }

    public String toString()
    {
        return "ReportColumn[" + getName() + "]";
    }
}
