/*
 * Supplies the number, time and date display settings of a user; an empty implementation gets dot
 * decimals, comma thousands, 24-hour time and year-month-day dates.
 */
package com.callazo.purple.editor.platform.api.localization;

public interface LocalizationSettings {
    default char getDecimalSeparator() {
        return '.';
    } // english default
    default char getThousandsSeparator() {
        return ',';
    } // english default

    default TimeDisplayType getTimeDisplayType() {
        return TimeDisplayType.fullday;
    }

    /**
     * This default is YMD, while DateDisplayOrder.valueOfName falls back to MDY for unknown names.
     */
    default DateDisplayOrder getDateDisplayOrder() {
        return DateDisplayOrder.YMD;
    }
}
