package com.callazo.green.datatable.engine;

/**
 * Standardized names for some column values.
 *
 */
public final class StandardColumnNames
{
    /**
     * Private constructor prevents instantiation; the class only holds constants.
     */
    private StandardColumnNames() {}

    public static final String LOCATION_COLUMN = "location";
    public static final String DATERANGE_COLUMN = "daterange";

}
