package com.callazo.green.datatable.builder;

import com.callazo.green.datatable.engine.TableException;

import org.jetbrains.annotations.NotNull;

/**
 * Visits all rows of a table at the row level, iterating over all rows of a {@link com.callazo.green.datatable.engine.Table}.
 * Using the {@link RowBuilder} interface the current row cell values can be accessed AND modified.
 */
public interface RowVisitor
{
    /**
     * Method to effect change to the current row being visited.
     *
     * @param rowBuilder access to and capable of performing row-level modifications to the current row.
     * @throws TableException base class for all table exceptions.  Unchecked exceptions can also be thrown.
     */
    void visitRow(@NotNull RowBuilder rowBuilder) throws TableException;
}
