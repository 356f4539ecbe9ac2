/*
 * Contract for a column component: it exposes its definition, adds its column to a TableBuilder
 * using the execution context, and creates cells, either of which may throw TableException.
 */
package com.callazo.green.datatable.generators;

import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;

import org.jetbrains.annotations.NotNull;

public interface ColumnGenerator {
    @NotNull
    ColumnGeneratorDefinition getDefinition();

    void appendColumn(@NotNull TableBuilder builder, @NotNull ExecutionContext ctx) throws TableException;

    Cell createCell() throws TableException;
}
