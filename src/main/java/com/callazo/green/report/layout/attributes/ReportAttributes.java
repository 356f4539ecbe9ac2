package com.callazo.green.report.layout.attributes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The formatting of one element of a report (table, row, cell, paragraph, image, page): HTML
 * attributes (id, colspan, align, ...) and CSS style properties (borders, margins, fonts, sizes).
 * Border and margin sides are numbered 1 top, 2 bottom, 3 left, 4 right.
 * <p>
 * {@link #getAttributesAsProperties()} gives the attributes with the styles joined into a "style"
 * attribute (for XHTML output); {@link #getExpandedProperties()} gives attributes and styles as
 * separate properties, shorthand styles (border-width, border-color, border-style) expanded per
 * side (for PDF output).
 */
public class ReportAttributes
{
    /**
     * Index 0 is unused, so the side numbers 1 to 4 index the array directly.
     */
    private static final String[] SIDES = {null, "top", "bottom", "left", "right"};

    /**
     * Insertion order is kept, so the output lists attributes and styles in the order they were
     * first set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, String> styles = new LinkedHashMap<String, String>();

    public ReportAttributes()
    {
    }

    /** Attributes of an element with the given id (e.g. the table a formatter writes). */
    public ReportAttributes(String id)
    {
        setId(id);
    }

    /** A copy of the other attributes, to be changed without changing them. */
    public ReportAttributes(ReportAttributes other)
    {
        // Copies the entries, so the two objects then change independently.
        attributes.putAll(other.attributes);
        styles.putAll(other.styles);
    }

    /**
     * Attributes read back from an element written with {@link #getAttributes()}: the "style"
     * attribute is split into its style properties.
     */
    public ReportAttributes(Attributes atts)
    {
        for (int i = 0; i < atts.getLength(); i++)
        {
            // Without namespace processing, SAX reports an empty local name, so the qualified name
            // is used instead.
            String name = atts.getLocalName(i);
            if (name == null || name.length() == 0)
                name = atts.getQName(i);
            String value = atts.getValue(i);
            // Only an attribute named exactly "style" is split; all others are kept as given.
            if (name.equals("style"))
                parseStyle(value);
            else
                attributes.put(name, value);
        }
    }

    private void parseStyle(String style)
    {
        if (style == null)
            return;
        // Only the first colon splits a part, so a value may contain colons, and parts without a
        // name are dropped. For example, "color: red; ;x" gives color=red.
        String[] parts = style.split(";");
        for (int i = 0; i < parts.length; i++)
        {
            int colon = parts[i].indexOf(':');
            if (colon > 0)
                styles.put(parts[i].substring(0, colon).trim(), parts[i].substring(colon + 1).trim());
        }
    }

    private static String side(int side)
    {
        // Also rejects 0, which would otherwise reach the unused null entry.
        if (side < 1 || side > 4)
            throw new IllegalArgumentException("Side must be 1 (top), 2 (bottom), 3 (left) or 4 (right): " + side);
        return SIDES[side];
    }

    // ---- attributes

    public void stuffAttribute(String name, String value)
    {
        // Null removes the attribute rather than storing it, so it is left out of every output
        // form.
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public boolean hasAttribute(String name)
    {
        return attributes.containsKey(name);
    }

    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setId(String id)
    {
        stuffAttribute("id", id);
    }

    public String getId()
    {
        return attributes.get("id");
    }

    public void setColspan(int colspan)
    {
        stuffAttribute("colspan", String.valueOf(colspan));
    }

    public int getColspan()
    {
        return intAttribute("colspan", 1);
    }

    public void setRowspan(int rowspan)
    {
        stuffAttribute("rowspan", String.valueOf(rowspan));
    }

    public int getRowspan()
    {
        return intAttribute("rowspan", 1);
    }

    /** Number of columns of a table. */
    public void setColumns(int columns)
    {
        stuffAttribute("cols", String.valueOf(columns));
    }

    public int getColumns()
    {
        return intAttribute("cols", 0);
    }

    private int intAttribute(String name, int defaultValue)
    {
        // A missing or non-numeric value gives the default: 1 for colspan and rowspan, 0 for cols.
        String v = attributes.get(name);
        if (v == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setTableCellSpacing(int spacing)
    {
        stuffAttribute("cellspacing", String.valueOf(spacing));
    }

    public void setTableCellPadding(int padding)
    {
        stuffAttribute("cellpadding", String.valueOf(padding));
    }

    public void setHorizontalAlignment(String align)
    {
        stuffAttribute("align", align);
    }

    public void setVerticalAlignment(String valign)
    {
        stuffAttribute("valign", valign);
    }

    public void setSrc(String src)
    {
        stuffAttribute("src", src);
    }

    public void setAlt(String alt)
    {
        stuffAttribute("alt", alt);
    }

    // ---- styles

    public void stuffStyle(String name, String value)
    {
        // Null removes the style, following the same rule as stuffAttribute.
        if (value == null)
            styles.remove(name);
        else
            styles.put(name, value);
    }

    public String getStyle(String name)
    {
        return styles.get(name);
    }

    /** Border width (px) of all sides. */
    public void setBorderWidth(int width)
    {
        // Writes four per-side widths, not the border-width shorthand; for example, 2 gives
        // border-top-width: 2px and likewise for the other sides.
        for (int s = 1; s <= 4; s++)
            setBorderWidth(s, width);
    }

    public void setBorderWidth(int side, int width)
    {
        stuffStyle("border-" + side(side) + "-width", width + "px");
    }

    public void setBorderStyle(String style)
    {
        // This is a shorthand; getExpandedStyles spreads it to every side that has no value of its
        // own.
        stuffStyle("border-style", style);
    }

    public void setBorderColor(String color)
    {
        stuffStyle("border-color", color);
    }

    public void setBorderColor(int side, String color)
    {
        stuffStyle("border-" + side(side) + "-color", color);
    }

    /** Width (px), color and a solid style for one side. */
    public void setBorder(int side, int width, String color)
    {
        setBorderWidth(side, width);
        stuffStyle("border-" + side(side) + "-color", color);
        // The style is always solid here; with no border style, CSS draws no border from the width
        // and color alone.
        stuffStyle("border-" + side(side) + "-style", "solid");
    }

    /** Takes over all border styles of the other attributes. */
    public void copyBorder(ReportAttributes other)
    {
        // Reads the expanded form, so the other's shorthands become per-side keys here. Border
        // entries already here that the other lacks are kept.
        for (Map.Entry<String, String> e : other.getExpandedStyles().entrySet())
        {
            if (e.getKey().startsWith("border-"))
                styles.put(e.getKey(), e.getValue());
        }
    }

    /** Takes over the border of one side of the other attributes. */
    public void copyBorder(int side, ReportAttributes other)
    {
        // Takes only that side's keys, read from the expanded form.
        String prefix = "border-" + side(side) + "-";
        for (Map.Entry<String, String> e : other.getExpandedStyles().entrySet())
        {
            if (e.getKey().startsWith(prefix))
                styles.put(e.getKey(), e.getValue());
        }
    }

    public void setMarginStyle(int side, String margin)
    {
        stuffStyle("margin-" + side(side), margin);
    }

    public void setIndentLeft(String indent)
    {
        stuffStyle("padding-left", indent);
    }

    public void setIndentTop(String indent)
    {
        stuffStyle("padding-top", indent);
    }

    public void setWidthStyle(String width)
    {
        stuffStyle("width", width);
    }

    public String getWidth()
    {
        return styles.get("width");
    }

    public void setHeightStyle(String height)
    {
        stuffStyle("height", height);
    }

    public String getHeight()
    {
        return styles.get("height");
    }

    public void setTableLayout(String layout)
    {
        stuffStyle("table-layout", layout);
    }

    public void setBackgroundColor(String color)
    {
        stuffStyle("background-color", color);
    }

    public void setFontFamily(String family)
    {
        stuffStyle("font-family", family);
    }

    public void setFontSize(String size)
    {
        stuffStyle("font-size", size);
    }

    /** Sets the font size in points. */
    public void setFontSize(int points)
    {
        // For example, 10 becomes "10pt".
        setFontSize(points + "pt");
    }

    public void setFontStyle(String style)
    {
        stuffStyle("font-style", style);
    }

    public void setFontWeight(String weight)
    {
        stuffStyle("font-weight", weight);
    }

    public void setFontColor(String color)
    {
        stuffStyle("color", color);
    }

    // ---- output forms

    /**
     * Styles with the shorthands border-width/-color/-style replaced by one property per side (a
     * side's own value wins over the shorthand).
     */
    private Map<String, String> getExpandedStyles()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : styles.entrySet())
        {
            String key = e.getKey();
            // For example, border-color red with border-top-color blue gives a blue top (from its
            // own entry) and red bottom, left and right.
            if (key.equals("border-width") || key.equals("border-color") || key.equals("border-style"))
            {
                String what = key.substring("border-".length());
                for (int s = 1; s <= 4; s++)
                {
                    String sideKey = "border-" + SIDES[s] + "-" + what;
                    // The check is against the stored styles, not the result, so a side's own
                    // value wins whatever the entry order.
                    if (!styles.containsKey(sideKey))
                        result.put(sideKey, e.getValue());
                }
            }
            else
                result.put(key, e.getValue());
        }
        return result;
    }

    /**
     * @return the attributes, with the styles as one "style" attribute ("name: value; ...")
     */
    public Properties getAttributesAsProperties()
    {
        Properties p = new Properties();
        p.putAll(attributes);
        if (!styles.isEmpty())
        {
            StringBuffer buf = new StringBuffer();
            for (Iterator<Map.Entry<String, String>> it = styles.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<String, String> e = it.next();
                buf.append(e.getKey()).append(": ").append(e.getValue()).append(';');
                // Example output: "width: 50%; color: red;". Every entry ends with a semicolon,
                // with a space only between entries.
                if (it.hasNext())
                    buf.append(' ');
            }
            p.setProperty("style", buf.toString());
        }
        return p;
    }

    /**
     * @return attributes and styles as separate properties, shorthand styles expanded per side
     */
    public Properties getExpandedProperties()
    {
        Properties p = new Properties();
        p.putAll(attributes);
        p.putAll(getExpandedStyles());
        return p;
    }

    /**
     * @return the attributes as SAX attributes, the styles joined into a "style" attribute
     */
    public Attributes getAttributes()
    {
        AttributesImpl atts = new AttributesImpl();
        Properties p = getAttributesAsProperties();
        // Attributes come straight from the map; only the joined style is taken from the
        // properties, so it is always added last.
        for (Map.Entry<String, String> e : attributes.entrySet())
            atts.addAttribute("", e.getKey(), e.getKey(), "CDATA", e.getValue());
        if (p.getProperty("style") != null)
            atts.addAttribute("", "style", "style", "CDATA", p.getProperty("style"));
        return atts;
    }

    public String toString()
    {
        return getAttributesAsProperties().toString();
    }
}
