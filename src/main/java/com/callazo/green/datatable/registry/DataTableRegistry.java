package com.callazo.green.datatable.registry;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableNotFoundException;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;
import com.callazo.green.datatable.generators.TableProcessorDefinition;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;
import com.callazo.green.datatable.provider.TableProvider;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The {@link DataTableRegistry} gives access to the registered table component definitions and table providers.
 * It also creates a {@link Table} with its set of data.
 */
public interface DataTableRegistry {

    /**
     * Looks up and returns the DataTableRegistry bean
     * @return  DataTableRegistry
     */
    @NotNull
    static DataTableRegistry create(){
        // The bean is fetched by the name "dataTableRegistry" from the context of the spring
        // package, so every call returns whatever that context holds rather than building a new
        // registry.
        return ApplicationContextFactory.getBean(
            Package.getPackage("com.callazo.green.datatable.spring"),
            DataTableRegistry.class,
            "dataTableRegistry"
        );
    };

    /**
     * Create a {@link Table} which is built by the proper {@link TableProvider} as defined by the type. The
     * context is used for the execution of the query.
     * @param type A string for the type of table
     *             to be built, if the tableId is not encountered then
     *             a TableException should be thrown.
     * @param context the current {@link ExecutionContext}
     * @return the table
     * @throws TableException table related exception
     */
    @NotNull
    Table createTable(@NotNull String type, @NotNull ExecutionContext context, @NotNull Map<String, String> tableVariableOverrides) throws TableException;

    /**
     * Retrieve a list of table references for a specific location and operator.
     *
     * @param operator The operator to use for the query.
     * @param location the root location to start the search from.
     * @return  The List of {@link TableReference} for the given location.
     */
    @NotNull
    List<TableReference> getTablesForLocation(@NotNull Operator operator, @NotNull Location location);

    /**
     * Gets the definitions of all the {@link RowGenerator}
     * @return A {@link List} of {@link RowGeneratorDefinition}.
     */
    @NotNull
    List<RowGeneratorDefinition> getRowGeneratorDefinitions();

    /**
     * Gets the definitions of all the {@link ColumnGenerator}
     * @return A {@link List} of {@link ColumnGeneratorDefinition}.
     */
    @NotNull
    List<ColumnGeneratorDefinition> getColumnGeneratorDefinitions();

    /**
     * Gets the definitions of all the {@link WhereGenerator}
     * @return A {@link List} of {@link WhereGeneratorDefinition}.
     */
    @NotNull
    List<WhereGeneratorDefinition> getWhereGeneratorDefinitions();

    /**
     * Gets the definitions of all the {@link TableProcessor}
     * @return A {@link List} of {@link TableProcessorDefinition}.
     */
    @NotNull
    List<TableProcessorDefinition> getTableProcessorDefinitions();

    /**
     * Gets the definition of the {@link WhereGenerator} for the given reference name.
     * @param typeName The reference name of the WhereGenerator
     * @return The {@link WhereGeneratorDefinition} for the given reference name.
     * @throws IllegalArgumentException  When a the WhereGenerator has not been found.
     */
    @NotNull
    WhereGeneratorDefinition getWhereGeneratorDefinition(@NotNull String typeName) throws IllegalArgumentException;

    /**
     * Gets the definition of the {@link RowGenerator} for the given reference name.
     * @param typeName The reference name of the RowGenerator
     * @return The {@link RowGeneratorDefinition} for the given reference name.
     * @throws IllegalArgumentException  When a the RowGenerator has not been found.
     */
    @NotNull
    RowGeneratorDefinition getRowGeneratorDefinition(@NotNull String typeName) throws IllegalArgumentException;

    /**
     * Gets the definition of the {@link ColumnGenerator} for the given reference name.
     * @param typeName The reference name of the ColumnGenerator
     * @return The {@link ColumnGeneratorDefinition} for the given reference name.
     * @throws IllegalArgumentException  When a the ColumnGenerator has not been found.
     */
    @NotNull
    ColumnGeneratorDefinition getColumnGeneratorDefinition(@NotNull String typeName) throws IllegalArgumentException;

    /**
     * Gets the definition of the {@link TableProcessor} for the given reference name.
     * @param typeName The reference name of the TableProcessor
     * @return The {@link TableProcessorDefinition} for the given reference name.
     * @throws IllegalArgumentException  When a the TableProcessor has not been found.
     */
    @NotNull
    TableProcessorDefinition getTableProcessorDefinition(@NotNull String typeName) throws IllegalArgumentException;


    /**
     * Unlike the other lookups this declares TableNotFoundException, and its referenceName
     * parameter carries no NotNull annotation.
     */
    @NotNull
    TableProvider findProvider(String referenceName) throws TableNotFoundException;

}
