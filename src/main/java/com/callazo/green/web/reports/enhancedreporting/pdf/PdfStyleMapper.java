/*
 * Applies a set of XHTML-style attribute names and values to an iText object, choosing the setters
 * by the object's runtime type. map walks every property once: border colours and widths go to
 * anything that is a Rectangle, while alignment, spans, padding, spacing and image sizes go to the
 * matching cell, table, paragraph or image type. Lengths pass through convertToPoints, which
 * splits the number from its unit and scales px and in to points. Attributes with no branch for
 * the object's type are ignored.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.markup.MarkupParser;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class maps the styles of the specified xhtml to the equivalent styles in the PDF file.
 */
public class PdfStyleMapper {

    private static final CJTrace trace = new CJTrace(PdfStyleMapper.class);

    /**
     * This factor is about 4/3, so dividing by it turns pixels into points, which is the same as
     * multiplying by 0.75.
     */
    private static final float PIXELS_PER_PT = 1.3333334f;
    /**
     * About 1/72, so dividing by it multiplies inches by 72.
     */
    private static final float INCHES_PER_PT = 0.013888889f;

    private Properties xhtmlProperties;

    /**
     * The property set is held by reference and read afresh on each call to map.
     */
    public PdfStyleMapper(Properties xhtmlProperties) {
        this.xhtmlProperties = xhtmlProperties;
    }

    public void map(Object itextThing) {

        // Properties enumeration order is not defined, so when two keys set the same thing, such
        // as margin-left and padding-left on a cell, which value survives is not fixed.
        Enumeration propEnum = xhtmlProperties.keys();
        while (propEnum.hasMoreElements()) {
            String attribute = (String) propEnum.nextElement();
            String value = xhtmlProperties.getProperty(attribute);

            // This check is a separate if, so an object that is both a Rectangle and one of the
            // types below receives both groups of attributes.
            if (itextThing instanceof Rectangle) {
                Rectangle rectangle = (Rectangle) itextThing;
                if (attribute.equalsIgnoreCase("background-color")) {
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBackgroundColor(color);
                    if (trace.verbose) trace.info("Background color set to :" + color);
                 } else if (attribute.equalsIgnoreCase("border-color")) {
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBorderColor(color);
                    if (trace.verbose) trace.info("Border color set to :" + color);
                 } else if (attribute.equalsIgnoreCase("border-bottom-color")) {
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBorderColorBottom(color);
                    if (trace.verbose) trace.info("Border bottom color set to :" + color);
                } else if (attribute.equalsIgnoreCase("border-top-color")) {
                    rectangle.setBorderColorTop(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-left-color")) {
                    rectangle.setBorderColorLeft(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-right-color")) {
                    rectangle.setBorderColorRight(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-bottom-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthBottom(width);
                    if (trace.verbose) trace.info("Border bottom width set to :" + width);
                } else if (attribute.equalsIgnoreCase("border-top-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthTop(width);
                    if (trace.verbose) trace.info("Border top width set to :" + width);
                } else if (attribute.equalsIgnoreCase("border-left-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthLeft(width);
                    if (trace.verbose) trace.info("Border left width set to :" + width);
                } else if (attribute.equalsIgnoreCase("border-right-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthRight(width);
                    if (trace.verbose) trace.info("Border right width set to :" + width);
                }
            }

            if (itextThing instanceof PdfPCell) {
                PdfPCell cell = (PdfPCell) itextThing;
                if (attribute.equalsIgnoreCase("align")) {
                    cell.setHorizontalAlignment(parseHorizontalAlignment(value));
                    if (trace.verbose) trace.info("cell horizontal alignment set to :" +  value);
                } else if (attribute.equalsIgnoreCase("valign")) {
                    cell.setVerticalAlignment(parseVerticalAlignment(value));
                    if (trace.verbose) trace.info("cell vertical alignment set to :" +  value);
                } else if (attribute.equalsIgnoreCase("colspan")) {
                    // Integer.parseInt is not guarded here, so a non-integer colspan throws out of
                    // map and leaves the remaining properties unapplied.
                    int span = Integer.parseInt(value);
                    cell.setColspan(span);
                    if (trace.verbose) trace.info("cell colspan set to :" +  value);
                } else if (attribute.equalsIgnoreCase("margin-top")) {
                    cell.setPaddingTop(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-right")) {
                    cell.setPaddingRight(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-bottom")) {
                    cell.setPaddingBottom(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-left")) {
                    cell.setPaddingLeft(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-left")) {
                    cell.setPaddingLeft(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-right")) {
                    cell.setPaddingRight(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-top")) {
                    cell.setPaddingTop(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-bottom")) {
                    cell.setPaddingBottom(convertToPoints(value));
                }
             } else if (itextThing instanceof Table) {
                Table table = (Table) itextThing;
                // cellpadding goes to the space inside each cell and cellspacing to setSpacing,
                // both converted to points first.
                if (attribute.equalsIgnoreCase("cellpadding")) {
                    float width = convertToPoints(value);
                    table.setSpaceInsideCell(width);
                    if (trace.verbose) trace.info("table space inside cell set to :" + width);
                } else if (attribute.equalsIgnoreCase("cellspacing")) {
                    float width = convertToPoints(value);
                    table.setSpacing(width);
                    if (trace.verbose) trace.info("table spaceing set to :" + width);
                } else if (attribute.equalsIgnoreCase("colspan")) {
                    int span = Integer.parseInt(value);
                    table.setDefaultColspan(span);
                    if (trace.verbose) trace.info("table default colspan set to :" +  value);
                 }
             } else if (itextThing instanceof Paragraph) {
                Paragraph para = (Paragraph) itextThing;
                // Paragraph paddings become indentation on the sides and spacing before and after;
                // for example, a padding-top of 12px gives 9 points before.
                if (attribute.equalsIgnoreCase("padding-left")) {
                    float padding = convertToPoints(value);
                    para.setIndentationLeft(padding);
                    if (trace.verbose) trace.info("paragraph padding left set to :" + padding);
                } else if (attribute.equalsIgnoreCase("padding-right")) {
                    float padding = convertToPoints(value);
                    para.setIndentationRight(padding);
                    if (trace.verbose) trace.info("paragraph padding right set to :" + padding);
                } else if (attribute.equalsIgnoreCase("padding-top")) {
                    float padding = convertToPoints(value);
                    para.setSpacingBefore(padding);
                    if (trace.verbose) trace.info("paragraph padding before set to :" + padding);
                } else if (attribute.equalsIgnoreCase("padding-bottom")) {
                    float padding = convertToPoints(value);
                    para.setSpacingAfter(padding);
                    if (trace.verbose) trace.info("paragraph padding after set to :" + padding);
                } else if (attribute.equalsIgnoreCase("align")) {
                    // The raw value is passed on unchanged, leaving its interpretation to the
                    // Paragraph.
                    para.setAlignment(value);
                    if (trace.verbose) trace.info("paragraph horizontal alignment set to :" + value);
                }
            } else if (itextThing instanceof Image) {
                // Each dimension is set on its own; for example, a width of 96px scales the image
                // to 72 points wide.
                if (attribute.equalsIgnoreCase("width")) {
                    Image img = (Image) itextThing;
                    float width = convertToPoints(value);
                    img.scaleAbsoluteWidth(width);
                }
                if (attribute.equalsIgnoreCase("height")) {
                    Image img = (Image) itextThing;
                    img.scaleAbsoluteHeight( convertToPoints(value));
                }
            }
        }
    }

    /**
     * This method finds the index in a units string (5px, 7pt, etc) where the numerical value ends and the units
     * string begins, i.e. the index just after the last digit.
     * @param lengthWithUnits string with digits followed by units specifier (px, pt, in).
     * @return The index of the first character to the right of the last digit, or -1 if there is no digit.
     */
    static int findUnitIndex(String lengthWithUnits) {
        int length = lengthWithUnits.length();
        // Scanning from the end keeps a decimal point in the number: "12.5px" gives 4, which
        // splits into "12.5" and "px".
        for (int i = length - 1; i >= 0; i--) {
            char testChar = lengthWithUnits.charAt(i);
            if (Character.isDigit(testChar)) {
                return i+1;
            }
        }
        return -1;
    }

    /**
     * Returns a length in points; for "1in" the unit index is 1, the number is 1 and the result is
     * 72.
     */
    static float convertToPoints(String lengthWithUnits) {
        String numberOnly;
        String unit;
        int unitIndex = findUnitIndex(lengthWithUnits);
        // No digit, or digits right up to the end, means no unit: the whole string is parsed and
        // taken as pixels, so "10" gives 7.5.
        if ((unitIndex < 0) || (unitIndex >= lengthWithUnits.length())) {
            numberOnly = lengthWithUnits;
            unit = "px";
        } else {
            numberOnly = lengthWithUnits.substring(0, unitIndex);
            unit = lengthWithUnits.substring(unitIndex);
        }

        float width;
        try {
            // A sign or decimal point before the last digit stays in the number, so "-3px" gives
            // -2.25.
            width = Float.parseFloat(numberOnly);
        } catch (NumberFormatException ex) {
            if (trace.general) trace.error("Error converting '" + lengthWithUnits + "' to points", ex);
            // Unparseable numbers count as zero after the error is traced; "auto", for instance,
            // has unit index -1 and ends up as 0.
            width = 0.0f;
        }
        // The unit match is exact and case-sensitive; any other unit, such as "cm", "em" or "PX",
        // returns the bare number unscaled.
        if (unit.equals("px")) {
            width = width / PIXELS_PER_PT;
        } else if (unit.equals("in")) {
            width = width / INCHES_PER_PT;
        } else if (unit.equals("pt")) {
            // nothing to do here
        }
        return width;
    }


    /**
     * Matching ignores case; any other value, null included, falls back to left.
     */
    private int parseHorizontalAlignment(String alignment) {
        int horizontalAlignment;

        if ("Center".equalsIgnoreCase(alignment)) {
            horizontalAlignment = PdfPCell.ALIGN_CENTER;
        } else if ("Right".equalsIgnoreCase(alignment)) {
            horizontalAlignment = PdfPCell.ALIGN_RIGHT;
        } else if ("Justify".equalsIgnoreCase(alignment)) {
            horizontalAlignment = PdfPCell.ALIGN_JUSTIFIED;
        } else if ("JustifyAll".equalsIgnoreCase(alignment)) {
            horizontalAlignment = PdfPCell.ALIGN_JUSTIFIED_ALL;
        } else {
            horizontalAlignment = PdfPCell.ALIGN_LEFT;
        }
        return horizontalAlignment;
    }

    /**
     * Uses the same scheme for vertical alignment, with top as the fallback for any other value,
     * null included.
     */
    private int parseVerticalAlignment(String alignment) {
        int verticalAlignment;

        if ("Middle".equalsIgnoreCase(alignment)) {
            verticalAlignment = PdfPCell.ALIGN_MIDDLE;
        } else if ("Bottom".equalsIgnoreCase(alignment)) {
            verticalAlignment = PdfPCell.ALIGN_BOTTOM;
        } else if ("Baseline".equalsIgnoreCase(alignment)) {
            verticalAlignment = PdfPCell.ALIGN_BASELINE;
        } else {
            verticalAlignment = PdfPCell.ALIGN_TOP;
        }
        return verticalAlignment;
    }


}
