package com.callazo.green.datatable.engine;

/**
 * Determines how the cells of a column are rendered.
 *
 */
public enum RenderingCondition
{
    /**
     * Trailing comma after the last constant allows appending constants freely.
     */
    Value,  // No special processing is applied
    Hidden, // Data value is not rendered
    Color,  // Data value is rendered as a color
    Icon,   // Data value is rendered as an icon
}
