/*
 * Defines the date format masks a touch view can offer, each tagged with a FeatureType that is
 * Standard unless the constant names another. fromFormatMask turns a stored mask string back into
 * its constant, and filteredValues narrows the list to the feature types a given TouchView says it
 * supports.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.FeatureType;

import java.util.ArrayList;
import java.util.List;

public enum DateFormat {

    M_DD_YY("M/DD/YY"),
    M_DD_YYYY("M/DD/YYYY"),
    MM_DD_YYYY("MM/DD/YYYY"),
    D_M_YY("D/M/YY"),
    D_M_YYYY("D/M/YYYY"),
    DD_MM_YY("DD/MM/YY"),
    DD_MM_YYYY("DD/MM/YYYY"),
    YYYY_s_MM_s_DD("YYYY/MM/DD", FeatureType.Extension),
    DAY_OF_WEEK("Day Of Week"),
    D_p_M_p_YY("D.M.YY", FeatureType.Extension),
    D_p_M_p_YYYY("D.M.YYYY", FeatureType.Extension),
    DD_p_MM_p_YY("DD.MM.YY", FeatureType.Extension),
    DD_p_MM_p_YYYY("DD.MM.YYYY", FeatureType.Extension),
    YYYY_p_MM_p_DD("YYYY.MM.DD", FeatureType.Extension),
    DD_d_MM_d_YYYY("DD-MM-YYYY", FeatureType.Extension),
    YYYY_d_MM_d_DD("YYYY-MM-DD", FeatureType.Extension);

    private String formatMask;
    private FeatureType featureType;

    DateFormat(String formatMask) {
        this(formatMask, FeatureType.Standard);
    }

    DateFormat(String formatMask, FeatureType featureType) {
        this.formatMask = formatMask;
        this.featureType = featureType;
    }

    public String getFormatMask() {
        return formatMask;
    }

    /**
     * Scans the constants in declaration order for an exact, case-sensitive match; for example
     * "YYYY-MM-DD" returns YYYY_d_MM_d_DD, while "yyyy-mm-dd" or null matches nothing and reaches
     * the exception.
     */
    public static DateFormat fromFormatMask(String formatMask) {
        for (DateFormat timeFormat : DateFormat.values()) {
            if (timeFormat.getFormatMask().equals(formatMask)) {
                return timeFormat;
            }
        }
        throw new RuntimeException("Unknown DateFormat mask: '" + formatMask + "'");
    }

    /**
     * With a null view nothing can be checked, so every constant is returned; otherwise the result
     * keeps declaration order but leaves out each constant whose feature type the view rejects,
     * and it may be empty.
     */
    public static DateFormat[] filteredValues(TouchView touchView) {
        if (touchView != null) {
            List<DateFormat> filteredDateFormats = new ArrayList<>();
            for (DateFormat dateFormat : values()) {
                if (touchView.isSupportedFeatureType(dateFormat.featureType)) {
                    filteredDateFormats.add(dateFormat);
                }
            }
            return filteredDateFormats.toArray(new DateFormat[filteredDateFormats.size()]);
        }
        return DateFormat.values();
    }
}
