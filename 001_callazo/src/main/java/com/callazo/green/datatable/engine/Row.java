package com.callazo.green.datatable.engine;

/**
 * A row of a data table.
 */
public interface Row {
}
