package com.callazo.green.datatable.builder;

import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.ColumnNotFoundException;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableOutput;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The primary means to build a table from scratch are through using the {@link TableBuilder} interface.
 * All table components are constructed at the table-level.
 *
 */
public interface TableBuilder
{
    /**
     * Internal variable name used for tracking the current row during table and row processing.
     * Do not use this name for user-defined variables.
     */
    String CURRENT_ROW_VAR_NAME = "current_row";

    /**
     * Retrieves the current execution context for use in later table processing phases.
     *
     * @return the execution context; see {@link ExecutionContext}; required
     */
    @NotNull
    ExecutionContext getExecutionContext();

    /**
     * Retrieves the list of columns that will be used to build the {@link Table} object.
     *
     * @return the columns
     */
    @NotNull
    List<Column> getColumns();

    /**
     * Defines a new column.
     *
     * @param referenceName reference name of the column
     * @param description display name for the column
     * @param renderingCondition an enum that determines how the cell should be rendered; see {@link RenderingCondition}
     * @param rendererForCell an optional renderer for the cell
     * @return the defined column
     */
    @NotNull
    Column defineColumn(@NotNull String referenceName, @NotNull String description, @NotNull RenderingCondition renderingCondition, CellRenderer rendererForCell) throws TableException;

    /**
     * Locates a column by a given referenced name.
     *
     * @param name a reference name of an existing {@link Column}
     * @return the found column
     * @throws com.callazo.green.datatable.engine.ColumnNotFoundException
     */
    @NotNull
    Column findColumn(@NotNull String name) throws ColumnNotFoundException;

    /**
     * Removes an existing column from the table.
     * @param column a column to be removed
     * @return this
     */
    @NotNull
    TableBuilder removeColumn(@NotNull Column column);

    /**
     * Copies all columns from a given table into this table.
     *
     * @param table a source table
     * @return this
     */
    @NotNull
    TableBuilder copyColumns(@NotNull Table table) throws TableException;

    /**
     * Copies all rows from a given table into this table.
     *
     * @param table a source table
     * @return this
     */
    @NotNull
    TableBuilder copyRows(@NotNull Table table) throws TableException;

    /**
     * Copies a single row from a given table into this table.
     *
     * @param row a row from a given table
     * @return this
     */
    @NotNull
    TableBuilder copyRow(@NotNull Row row) throws TableException;

    /**
     * Sets the maximum number of rows that can be exposed in a {@link Table}
     *
     * @param count number of maximum rows
     * @return this
     */
    @NotNull
    TableBuilder setMaxRows(int count);

    /**
     * Return the currently defined maximum row count.
     * @return the max row count for this {@link TableBuilder} instance
     */
    int getMaxRows();

    /**
     * Determines if the row limit has been reached.
     * @return true if the maximum number of rows has been reached
     */
    boolean isMaxRowsReached();

    /**
     * Sets a flag on the {@link TableBuilder} that marks the maximum row limit as overridden.
     * @param b true to enable the override
     * @return this
     */
    @NotNull
    TableBuilder setMaxRowsOverridden(boolean b);

    /**
     * Determines whether or not the maximum row limit is overridden.
     * @return true if the maximum row limit is overridden
     */
    boolean isMaxRowsOverridden();

    /**
     * Adds a warning about the maximum row limit to the given execution context.
     *
     * @param executionContext the execution context that receives the warning
     */
    void addMaxRowsWarning(ExecutionContext executionContext);

    /**
     * Adds a row to the table.
     *
     * @return A {@link RowBuilder}
     */
    @NotNull
    RowBuilder addRow();

    /**
     * Adds a row to the table ignoring the row limit
     * @return A {@link RowBuilder}
     */
    @NotNull
    RowBuilder addRowIgnoreRowLimit();

    /**
     * Visits the rows at the table level, iterating one row at a time.
     *
     * @param rowVisitor a row visitor; cannot be null
     * @return this
     * @throws TableException
     */
    @NotNull
    TableBuilder visitRows(RowVisitor rowVisitor) throws TableException;

    /**
     * Sets the table display name.
     *
     * @param tableDisplayName the preferred localized name of the {@link Table}
     * @return this
     */
    @NotNull
    TableBuilder setDisplayName(String tableDisplayName);

    /**
     * Sets the table output instance.
     * @param tableOutput the table output
     * @return this
     */
    @NotNull
    TableBuilder setTableOutput(TableOutput tableOutput);

    /**
     * Gets the current {@link TableOutput} instance.
     * @return {@link TableOutput} instance
     */
    @NotNull
    TableOutput getTableOutput();

    /**
     * Completes table creation.
     *
     * @return The new table, built after calls to the
     * {@link TableBuilder} interface.
     */
    @NotNull
    Table build();
}
