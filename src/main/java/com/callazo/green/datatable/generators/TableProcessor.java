/*
 * Contract for a component that processes an already built Table, given the TableBuilder and
 * execution context, and exposes its definition; processing may throw TableException.
 */
package com.callazo.green.datatable.generators;

import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;

import org.jetbrains.annotations.NotNull;

public interface TableProcessor {
    @NotNull
    TableProcessorDefinition getDefinition();
    void processTable(@NotNull Table table, @NotNull TableBuilder builder, @NotNull ExecutionContext ctx) throws TableException;
}
