/*
 * Lists the orders in which the year, month and day parts of a date can be shown, and maps a
 * stored name back to an order.
 */
package com.callazo.purple.editor.platform.api.localization;

public enum DateDisplayOrder {
    YMD,
    DMY,
    MDY;

    public static DateDisplayOrder valueOfName(String name) {
        for (DateDisplayOrder displayType : values()) {
            if (displayType.name().equals(name)) {
                return displayType;
            }
        }
        // A name that matches no constant, including null, yields MDY instead of throwing as
        // valueOf would.
        return MDY;
    }

    public String getName() {
       return name();
    }
}
