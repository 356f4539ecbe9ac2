/*
 * Contract for a cell handled in two calls: resolve, given a row builder and an execution context,
 * and evaluate, which takes no arguments.
 */
package com.callazo.green.datatable.engine;

import com.callazo.green.datatable.builder.RowBuilder;
import com.callazo.green.datatable.registry.ExecutionContext;

import org.jetbrains.annotations.NotNull;

public interface DeferredCell {
    public void resolve(@NotNull RowBuilder builder, @NotNull ExecutionContext executionContext);
    public void evaluate();
}
