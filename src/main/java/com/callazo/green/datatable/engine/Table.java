package com.callazo.green.datatable.engine;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Tables contain a list of columns and a list of rows.
 */
public interface Table
{
    /**
     * Returns the columns of the table, which is never null.
     */
    @NotNull
    List<Column> getColumns();

    /**
     * Returns the rows of the table.
     *
     * @return A list of row reference instances
     */
    @NotNull
    List<Row> getRows();

    /**
     * Accesses columns by reference name.
     *
     * @param referenceName the column reference name
     * @return the Column reference
     * @throws ColumnNotFoundException if the column is not found
     */
    @NotNull
    Column findColumn(@NotNull String referenceName) throws ColumnNotFoundException;


    /**
     * Returns the table display name, which is never null.
     */
    @NotNull
    String getDisplayName();

    /**
     * Exposes output controls for this table.
     *
     * @return  the currently defined output controls for the table; cannot be null
     */
    @NotNull
    TableOutput getTableOutput();
}
