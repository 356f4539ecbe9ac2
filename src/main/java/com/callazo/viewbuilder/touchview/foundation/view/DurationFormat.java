/*
 * Lists the duration format masks and maps a stored mask string back to its constant.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public enum DurationFormat {

    HHH_MM_SS("HHH:MM:SS"),
    HHH_MM("HHH:MM"),
    MMM_SS("MMM:SS"),
    MMM("MMM");

    private String formatMask;

    DurationFormat(String formatMask) {
        this.formatMask = formatMask;
    }

    public String getFormatMask() {
        return formatMask;
    }

    /**
     * Exact, case-sensitive match; an unknown or null mask throws a RuntimeException rather than
     * returning null.
     */
    public static DurationFormat fromFormatMask(String formatMask) {
        for (DurationFormat timeFormat : DurationFormat.values()) {
            if (timeFormat.getFormatMask().equals(formatMask)) {
                return timeFormat;
            }
        }
        throw new RuntimeException("Unknown DurationFormat mask: '" + formatMask + "'");
    }
}
