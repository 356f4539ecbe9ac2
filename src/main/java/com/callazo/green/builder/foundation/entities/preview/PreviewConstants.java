/*
 * Declares only string constants and no behaviour; a class reads them as PreviewConstants.NAME, or
 * unqualified by implementing the interface.
 */
package com.callazo.green.builder.foundation.entities.preview;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing and the values cannot be reassigned.
 */
public interface PreviewConstants
    {
    public static final String EDITABLE = "editable";
    public static final String PREVIEW_TEXT = "preview-text";
    public static final String STYLE = "style";
    /**
     * Same text as Preview.EXPRESSION_ELEMENT, so a comparison by value cannot tell the two apart.
     */
    public static final String EXPRESSION = "expression";
    public static final String PROPERTY = "property";
    public static final String MAXIMUM_RIGHT_DIGITS = "maximum-right-digits";
    public static final String MINIMUM_LEFT_DIGITS = "minimum-left-digits";
    public static final String EXPECTED_LEFT_DIGITS = "expected-left-digits";
    public static final String SCALING_FACTOR = "scaling-factor";
    public static final String SHOW_PLUS_SIGN = "show-plus-sign";
    public static final String TEXT_WRAPPED = "text-wrapped";
    public static final String SCROLLING_PROVIDED = "scrolling-provided";
    public static final String VISIBLE_ROW_COUNT = "visible-row-count";
    public static final String VISIBLE_COLUMN_COUNT = "visible-column-count";
    public static final String SHOW_DAY_OF_WEEK  = "show-day-of-week";
    public static final String DISPLAY_FORMAT = "display-format";
    public static final String SHOW_HOURS = "show-hours";
    public static final String SHOW_SECONDS = "show-seconds";
    public static final String INSTANCE_NUMBER_ONLY = "instance-number-only";
    /**
     * Every value in this interface is distinct, so no two keys collide when used in the same map.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String TITLE_FONT_SIZE = "title-font-size";
    public static final String TREND_FONT_SIZE = "trend-font-size";
    public static final String THERMOSTAT_TYPE = "thermostat-type";
    public static final String UP_IMAGE_PATH = "up-image-path";
    public static final String ON_OFF_AUTO_TYPE = "on-off-auto-type";
    public static final String USE_ADVANCED_PATH = "use-advanced-path";
    public static final String AUTOMATIC_EXPRESSION = "automatic-expression";
    public static final String AUTOMATIC_PROPERTY = "automatic-property";
    public static final String MANUAL_EXPRESSION = "manual-expression";
    public static final String MANUAL_PROPERTY = "manual-property";
    public static final String TIME_FORMAT = "time-format";

    }
