/*
 * Creates table builders that share the given execution context. Each builder starts with its own
 * new empty table and empty row and column lists.
 */
package com.callazo.green.datatable.builder;

import com.callazo.green.datatable.engine.InternalTable;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.util.ArrayList;

public class TableBuilderFactory {
    private ExecutionContext executionContext;

    public TableBuilderFactory(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public TableBuilderImpl create() {
        return new TableBuilderImpl(new InternalTable(), new ArrayList<>(), new ArrayList<>(), executionContext);
    }
}
