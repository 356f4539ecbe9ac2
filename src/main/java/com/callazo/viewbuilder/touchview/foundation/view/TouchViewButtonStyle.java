/*
 * Three button sizes, each paired with a style name; fromStyleName maps a name back to its
 * constant.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

/**
 * Supported touch view button styles.
 */
public enum TouchViewButtonStyle {

    small("Small"),
    medium("Medium"),
    large("Large");

    TouchViewButtonStyle(String styleName) {
        this.styleName = styleName;
    }

    private String styleName;

    public String getStyleName() {
        return styleName;
    }

    /**
     * Exact, case-sensitive match: "Medium" gives medium, while "medium" throws RuntimeException.
     */
    public static TouchViewButtonStyle fromStyleName(String styleName) {
        for (TouchViewButtonStyle touchViewButtonStyle : values()) {
            if (touchViewButtonStyle.getStyleName().equals(styleName)) {
                return touchViewButtonStyle;
            }
        }
        throw new RuntimeException("Unknown TouchViewButtonStyle: '" + styleName + "'");
    }
}
