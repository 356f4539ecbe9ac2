/*
 * Contract for a row component that reports a default refresh rate and its definition, and fills a
 * TableBuilder for the given execution context.
 */
package com.callazo.green.datatable.generators;

import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;

import org.jetbrains.annotations.NotNull;

public interface RowGenerator {
    int getDefaultRefreshRate();
    @NotNull
    RowGeneratorDefinition getDefinition();
    void buildTable(@NotNull TableBuilder builder, @NotNull ExecutionContext ctx)throws TableException;
}
