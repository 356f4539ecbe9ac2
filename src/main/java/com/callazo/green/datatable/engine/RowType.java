package com.callazo.green.datatable.engine;

/**
 * Identifies how a row was added to a table.
 *
 */
public enum RowType
{
    /**
     * Row was created during primary table construction
     */
    Data,

    /**
     * Row was appended to the table
     */
    Appended,
}
