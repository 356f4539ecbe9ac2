/*
 * Lists the numeric display masks and maps a stored mask string back to its constant.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public enum NumberFormat {

    FORMAT_0_00("0.00"),
    FORMAT_00_0("00.0"),
    FORMAT_000("000"),
    FORMAT_PLUS_0_0("+0.0"),
    FORMAT_0000("0000"),
    FORMAT_COMMA_0000("0,000"),
    FORMAT_00("00");

    private String formatMask;

    NumberFormat(String formatMask) {
        this.formatMask = formatMask;
    }

    public String getFormatMask() {
        return formatMask;
    }

    /**
     * Exact, case-sensitive match, so "0,000" resolves but "0.000" or null throws a
     * RuntimeException.
     */
    public static NumberFormat fromFormatMask(String formatMask) {
        for (NumberFormat numberFormat : NumberFormat.values()) {
            if (numberFormat.getFormatMask().equals(formatMask)) {
                return numberFormat;
            }
        }
        throw new RuntimeException("Unknown NumberFormat mask: '" + formatMask + "'");
    }
}
