/*
 * Declares a row's cells by column object or by name, the whole set keyed by name, and the row's
 * type.
 */
package com.callazo.green.datatable.engine;

import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * A row of a data table.
 */
public interface Row {
    Cell getCell(@NotNull Column column) throws ColumnNotFoundException;

    Cell getCell(@NotNull String name) throws ColumnNotFoundException;

    Map<String, Cell> getCellMap();

    RowType getRowType();
}
