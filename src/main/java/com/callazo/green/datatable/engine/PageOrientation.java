package com.callazo.green.datatable.engine;

/**
 * Page orientation for table output.
 *
 */
public enum PageOrientation
{
    /**
     * Orientation choices for table output pages.
     */
    Portrait, Landscape,
}
