/*
 * Lists time format masks, each tagged as a Standard or an Extension feature. It converts a mask
 * string back to its constant and narrows the list to the features a given TouchView supports.
 * Fourteen constants are Standard and eight are Extension.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.FeatureType;

import java.util.ArrayList;
import java.util.List;

public enum TimeFormat {
    HH("HH AM"),
    HH_MM("HH:MM AM"),
    HH_MM_SS("HH:MM:SS AM"),
    HH_MM_SS_DD("HH:MM:SS.DD AM"),
    H24("24"),
    H24_MM("24:MM"),
    H24_MM_SS("24:MM:SS"),
    H24_MM_SS_DD("24:MM:SS.DD"),
    MM_SS_DD("MM:SS.DD"),
    MM_SS("MM:SS"),
    MM("MM"),
    SS_DD("SS.DD"),
    SS("SS"),
    DD("DD"),

    // Extensions below
    xHH("xHH AM", FeatureType.Extension),
    xHH_MM("xHH:MM AM", FeatureType.Extension),
    xHH_MM_SS("xHH:MM:SS AM", FeatureType.Extension),
    xHH_MM_SS_DD("xHH:MM:SS.DD AM", FeatureType.Extension),
    xH24("x24", FeatureType.Extension),
    xH24_MM("x24:MM", FeatureType.Extension),
    xH24_MM_SS("x24:MM:SS", FeatureType.Extension),
    xH24_MM_SS_DD("x24:MM:SS.DD", FeatureType.Extension);

    /**
     * Constants given only a mask default to FeatureType.Standard.
     */
    TimeFormat(String formatMask) {
        this(formatMask, FeatureType.Standard);
    }

    TimeFormat(String formatMask, FeatureType featureType) {
        this.formatMask = formatMask;
        this.featureType = featureType;
    }

    private String formatMask;
    private FeatureType featureType;

    public String getFormatMask() {
        return formatMask;
    }

    /**
     * Linear scan with exact, case-sensitive string equality: "24:MM" gives H24_MM, while "24:mm"
     * or null matches nothing and ends in the RuntimeException.
     */
    public static TimeFormat fromFormatMask(String formatMask) {
        for (TimeFormat timeFormat : values()) {
            if (timeFormat.getFormatMask().equals(formatMask)) {
                return timeFormat;
            }
        }
        throw new RuntimeException("Unknown TimeFormat mask: '" + formatMask + "'");
    }

    /**
     * A null view gets every constant. Otherwise the result keeps declaration order, so a view
     * that supports only Standard gets the first fourteen, HH through DD.
     */
    public static TimeFormat[] filteredValues(TouchView touchView) {
        if (touchView != null) {
            List<TimeFormat> filteredTimeFormats = new ArrayList<TimeFormat>();
            for (TimeFormat timeFormat : values()) {
                if (touchView.isSupportedFeatureType(timeFormat.featureType)) {
                    filteredTimeFormats.add(timeFormat);
                }
            }
            return filteredTimeFormats.toArray(new TimeFormat[filteredTimeFormats.size()]);
        } else {
            return TimeFormat.values();
        }
    }
}
