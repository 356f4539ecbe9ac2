package com.callazo.green.web.reports.enhancedreporting.renderer;

import com.callazo.green.report.layout.attributes.ReportAttributes;

/**
 * Custom class that is used to create a container for
 * cell attributes with no border, aligned left and bottom.
 */

public final class BorderlessCellAttributes extends ReportAttributes {

    /**
     * The default constructor
     */
    public BorderlessCellAttributes() {
        // Zero width on all sides, so cells made with these attributes draw no border.
        setBorderWidth(0);
        setHorizontalAlignment("left");
        setVerticalAlignment("bottom");
    }
}
