/*
 * Turns page-size properties into an iText page rectangle, either by name from a fixed table of
 * standard sizes or from an explicit width and height in inches, and records whether the page is
 * landscape. The constructor does all the parsing, and the getters only apply the orientation to
 * the stored rectangle.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.util.HashMap;
import java.util.Properties;

/**
 * This class maps the supplied properties of the pageSizeProperties to the correct pdf paper type.  Not all
 * pdf paper types are supported.
 */
public class PdfPageSizeMapper {

    /**
     * Keys are upper-case names filled once in the static block; lookups upper-case their input,
     * so "a4" finds A4.
     */
    private static HashMap pageSizeMap = new HashMap();


    private static final float cmsPerInch = 2.54f;
    /**
     * 72 units per inch, so 8.5 by 11 inches becomes 612 by 792.
     */
    public static final float pixelsPerInch = 72.0f;
    /**
     * About 28.35 units per centimetre.
     */
    public static final float pixelsPerCm = pixelsPerInch / cmsPerInch;

    private Rectangle pageGeometry = null;
    private boolean isLandscape = false;

    static {
        pageSizeMap.put("11X17", PageSize._11X17);
        pageSizeMap.put("A0", PageSize.A0);
        pageSizeMap.put("A1", PageSize.A1);
        pageSizeMap.put("A2", PageSize.A2);
        pageSizeMap.put("A3", PageSize.A3);
        pageSizeMap.put("A4", PageSize.A4);
        pageSizeMap.put("A5", PageSize.A5);
        pageSizeMap.put("A6", PageSize.A6);
        pageSizeMap.put("A7", PageSize.A7);
        pageSizeMap.put("A8", PageSize.A8);
        pageSizeMap.put("A9", PageSize.A9);
        pageSizeMap.put("A10", PageSize.A10);
        pageSizeMap.put("ARCH_A", PageSize.ARCH_A);
        pageSizeMap.put("ARCH_B", PageSize.ARCH_B);
        pageSizeMap.put("ARCH_C", PageSize.ARCH_C);
        pageSizeMap.put("ARCH_D", PageSize.ARCH_D);
        pageSizeMap.put("ARCH_E", PageSize.ARCH_E);
        pageSizeMap.put("B0", PageSize.B0);
        pageSizeMap.put("B1", PageSize.B1);
        pageSizeMap.put("B2", PageSize.B2);
        pageSizeMap.put("B3", PageSize.B3);
        pageSizeMap.put("B4", PageSize.B4);
        pageSizeMap.put("B5", PageSize.B5);
        pageSizeMap.put("FLSA", PageSize.FLSA);
        pageSizeMap.put("FLSE", PageSize.FLSE);
        pageSizeMap.put("HALFLETTER", PageSize.HALFLETTER);
        pageSizeMap.put("LEDGER", PageSize.LEDGER);
        pageSizeMap.put("LEGAL", PageSize.LEGAL);
        pageSizeMap.put("LETTER", PageSize.LETTER);
        pageSizeMap.put("NOTE", PageSize.NOTE);

    }

    public PdfPageSizeMapper(Properties pageSizeProperties) {
        // A "format" name wins over width and height; a name missing from the table leaves the
        // geometry null.
        if (pageSizeProperties.getProperty("format") != null) {
            pageGeometry = getPdfPageRectangle(pageSizeProperties.getProperty("format"));
        } else {
            // Both values must be present and numeric, because Float.valueOf throws otherwise.
            pageGeometry = getPdfPageRectangle(pageSizeProperties.getProperty("width"), pageSizeProperties.getProperty("height"));
        }

        String orientation = pageSizeProperties.getProperty("orientation");
        // Any value other than "landscape" in any letter case, or a missing value, means portrait.
        isLandscape = ((orientation != null) && (orientation.equalsIgnoreCase("landscape")));
    }

    private Rectangle getPdfPageRectangle(String pageType) {
        return (Rectangle) pageSizeMap.get(pageType.toUpperCase());
    }

    private Rectangle getPdfPageRectangle(String widthMeasurement, String heightMeasurement) {
        float widthMeasurementFloat = Float.valueOf(widthMeasurement).floatValue();
        float heightMeasurementFloat = Float.valueOf(heightMeasurement).floatValue();

        return getPdfPageRectangle(widthMeasurementFloat, heightMeasurementFloat);
    }

    private Rectangle getPdfPageRectangle(float widthMeasurement, float heightMeasurement) {
        return new Rectangle(pixelsPerInch * widthMeasurement, pixelsPerInch * heightMeasurement);
    }


    public Rectangle getPageGeometry() {
        // Orientation is applied when the geometry is read and is never stored in the field.
        return isLandscape ? pageGeometry.rotate() : pageGeometry;
    }

    public float getPageWidthPixels() {
        // Landscape swaps the sides, so A4 at 595 by 842 reports a width of 842.
        return isLandscape ? pageGeometry.height() : pageGeometry.width();
    }
}
