package com.callazo.green.datatable.provider;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.variable.TableVariableDefinition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This interface defines a provider of tables for an extension of the DataTable Engine.
 */
public interface TableProvider {
    /**
     * Create a table using the builder
     * @param builder the table builder to use
     * @param tableId a string id of the table
     * @param executionContext the current execution context
     * @return the table that has been built
     * @throws TableException if the table cannot be built
     */
    @NotNull
    Table createTable(@NotNull TableBuilder builder, @NotNull String tableId, @NotNull ExecutionContext executionContext) throws TableException;

    /**
     * Retrieve a list of table references for the specified operator and location.  This provides
     * the ability to determine which tables a particular operator can see.
     * @param referenceFactory A factory for creating table references.
     * @param operator The current operator.
     * @param location The current location.
     * @return  a list of table references that could be used.
     */
    @NotNull
    List<TableReference> getTablesForLocation(@NotNull TableReferenceFactory referenceFactory, @NotNull Operator operator, @NotNull Location location);

    /**
     * Given a tableId, find the table variable definitions.
     */
    @NotNull
    List<TableVariableDefinition> getTableVariableDefinitions(String tableId) throws TableException;

    /**
     * Does this {@link TableProvider} implement the table represented by this tableId.
     * @param tableId  The tableId for the implementation to check
     * @return  True if this provider can create the table.
     */
    boolean isMyTable(@NotNull String tableId);

    /**
     * Get the id for this provider.
     * @return  The provider Id.
     */
    String getId();
}
