package com.callazo.purple.editor.platform.api.localization;

/**
 * Time display types.
 *
 * 1) <code>fullday</code> displays the time in a 24 hr format
 * 2) <code>halfday</code> displays the time in a 12 hr format
 *
 * Unknown names fall back to <code>halfday</code>.
 */
public enum TimeDisplayType {
    halfday("12hr"),
    fullday("24hr");
    String name;
    /**
     * The display names are the strings matched by valueOfName, not the constant names.
     */
    TimeDisplayType(String name) {
        this.name = name;
    }
    public String getName() { return name; }

    /**
     * Matching is on the display name, so "24hr" gives fullday while "fullday" does not match and
     * yields halfday; null also yields halfday.
     */
    public static TimeDisplayType valueOfName(String name) {
        for (TimeDisplayType displayType : values()) {
            if (displayType.getName().equals(name)) {
                return displayType;
            }
        }
        return halfday;
    }
}
