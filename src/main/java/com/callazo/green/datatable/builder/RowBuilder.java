package com.callazo.green.datatable.builder;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.CellState;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row builder is used during the {@link TableBuilder} phase of building a {@link com.callazo.green.datatable.engine.Table}.
 * Each row is used to add individual cell values.
 *
 */
public interface RowBuilder extends Row
{
    /**
     * Adds a cell to a row by an explicit value.
     * @param column a valid column reference
     * @param value cell value
     * @return this
     */
    @NotNull
    RowBuilder addCellByValue(@NotNull Column column, @Nullable Object value);

    /**
     * Adds a cell to a row by explicitly setting the cell value and the cell state.
     *
     * @param column a valid column reference
     * @param value cell value
     * @param cellState a valid enum to set the cell state
     * @param errorReason an optional error reason
     * @return this
     */
    @NotNull
    RowBuilder addCellByValueAndState(@NotNull Column column, @Nullable Object value, @NotNull CellState cellState, @Nullable String errorReason);

    /**
     * Adds a cell to a row by location with an optional property.
     *
     * @param column a valid column reference
     * @param property optional property; null if omitted
     * @param location a {@link Location}
     * @return this
     */
    @NotNull
    RowBuilder addCellByLink(@NotNull Column column, @Nullable String property, @NotNull Location location);

    /**
     * Adds a pre-existing {@link Cell} object reference to the row.
     *
     * @param column a valid column reference
     * @param cell an existing {@link Cell}
     * @return this
     */
    @NotNull
    RowBuilder addCell(@NotNull Column column, @NotNull Cell cell);

    /**
     * Adds a {@link Cell} that refers to a table reference by name.
     *
     * Use {@link RowBuilder#addCellByValue(Column, Object)} to add a fully formed {@link com.callazo.green.datatable.engine.Table} reference.
     *
     * @param column a valid column reference
     * @param tableReferenceName file base name of the table reference
     * @param tableParameters table parameters that overwrite the original table definition
     * @return this
     * @throws Exception if the cell cannot be added
     */
    @NotNull
    RowBuilder addCellByReference(@NotNull Column column, @NotNull String tableReferenceName, @NotNull Map<String, ?> tableParameters) throws Exception;

    /**
     * Resolves the cells of this row.
     * @param executionContext execution context; see {@link ExecutionContext}
     */
    void resolveRow(@NotNull ExecutionContext executionContext);

    /**
     * Evaluates the cells of this row.
     * @param executionContext execution context; see {@link ExecutionContext}
     */
    void evaluateRow(@NotNull ExecutionContext executionContext);

    /**
     * Removes the row from the table.
     */
    void removeRow();
}
