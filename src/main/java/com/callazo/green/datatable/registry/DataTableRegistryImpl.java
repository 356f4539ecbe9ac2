/*
 * Serves the registry's entry points: resolving table names to providers, building tables either
 * through a provider or from a JSON definition stream, reading and saving persisted definitions
 * through the TableStore, and listing generator definitions from the provider manager. Both
 * createTable paths follow the same order. They build a variable map that starts with an empty
 * location variable, add it to the execution context, and then apply the location and maxrows
 * variables to the context before the table is produced. Name lookups go through
 * TableProvidersManager, so a name no provider claims fails with TableNotFoundException.
 */
package com.callazo.green.datatable.registry;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.audit.AuditLogManager;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.TableReferenceContainer;
import com.callazo.green.datatable.builder.TableBuilderFactory;
import com.callazo.green.datatable.builder.TableBuilderImpl;
import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableCreator;
import com.callazo.green.datatable.engine.TableCreatorFactory;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableNotFoundException;
import com.callazo.green.datatable.engine.serializer.TableJsonDecoder;
import com.callazo.green.datatable.engine.serializer.TableJsonEncoder;
import com.callazo.green.datatable.engine.serializer.TableStore;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;
import com.callazo.green.datatable.generators.TableProcessorDefinition;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;
import com.callazo.green.datatable.provider.TableProvider;
import com.callazo.green.datatable.provider.TableProvidersManager;
import com.callazo.green.datatable.provider.TableReferenceFactory;
import com.callazo.green.datatable.provider.TableReferenceFactoryImpl;
import com.callazo.green.datatable.util.CoreHelper;
import com.callazo.green.datatable.variable.TableVariable;
import com.callazo.green.datatable.variable.TableVariableDefinition;
import com.callazo.green.datatable.variable.VariableType;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DataTableRegistryImpl implements DataTableRegistry
{
    /**
     * Name of the variable seeded with an empty value into every map built here; a non-empty value
     * switches the execution context to another location.
     */
    public static final String LOCATION_VARIABLE = "location";
    /**
     * Consulted only when the context has no max-rows value yet; its value must be a Number.
     */
    public static final String MAXROWS_VARIABLE = "maxrows";
    @NotNull
    private final TableProvidersManager tableProvidersManager;

    @NotNull
    private final TableCreatorFactory tableCreatorFactory;

    @NotNull
    private final TableStore tableStore;

    public DataTableRegistryImpl(@NotNull TableProvidersManager tableProvidersManager,
                                 @NotNull TableCreatorFactory tableCreatorFactory,
                                 @NotNull TableStore tableStore)
    {
        this.tableProvidersManager = tableProvidersManager;
        this.tableCreatorFactory = tableCreatorFactory;

        this.tableStore = tableStore;
    }

    @NotNull
    public TableStore getTableStore()
    {
        return tableStore;
    }

    @NotNull
    public Table createTable(@NotNull String referenceName, @NotNull ExecutionContext executionContext, @NotNull Map<String, String> variableOverrides) throws TableException {
        TableProvider tableProvider = findProvider(referenceName);

        TableBuilderImpl tableBuilder = new TableBuilderFactory(executionContext).create();

        // Override keys that match no defined variable are dropped without error.
        Map<String, TableVariable> tableVariableMap = applyVariableOverrides(tableProvider, referenceName, variableOverrides);
        executionContext.addTableVariables(tableVariableMap);
        // Both steps read variables through the context, so they must come after
        // addTableVariables; location is resolved before the row limit.
        tryAlternateLocation(executionContext);
        tryMaxRowsOverride(executionContext);

        return tableProvider.createTable(tableBuilder, referenceName, executionContext);
    }

    /**
     * A max-rows value already set on the context takes precedence over the variable. Otherwise a
     * numeric maxrows variable is truncated to int and capped at
     * TableBuilderImpl.defaultMaxRowsVarLimit. With the default cap of 100000, a value of 250000
     * becomes 100000, 500 stays 500, and 12.9 becomes 12.
     */
    private void tryMaxRowsOverride(ExecutionContext executionContext) throws TableException
    {
        if(executionContext.getMaxRows() == null)
        {
            TableVariable maxVar = executionContext.getTableVariable(MAXROWS_VARIABLE);
            if(maxVar != null)
            {
                Object value = maxVar.getValue();
                // A missing variable is skipped, but a present one holding a non-Number, such as a
                // String, stops table creation.
                if(!(value instanceof Number))
                    throw new TableException("Cannot parse integer for '" + MAXROWS_VARIABLE + "' variable '" + value + "'");

                int varValue = Integer.min(((Number)value).intValue(), TableBuilderImpl.defaultMaxRowsVarLimit);

                executionContext.setMaxRows(varValue);
            }
        }
    }

    /**
     * The location variable's value is turned into a string. The seeded empty value leaves the
     * context's location unchanged, while any other value must resolve through CoreHelper against
     * the context's system access.
     */
    private void tryAlternateLocation(ExecutionContext executionContext) throws TableException
    {
        TableVariable locVar = executionContext.getTableVariable(LOCATION_VARIABLE);
        if(locVar != null)
        {
            String altLocString = locVar.getValue().toString();
            if(!altLocString.isEmpty())
            {
                try
                {
                    Location altLocation = new CoreHelper().getLocation(altLocString, executionContext.getSystemAccess());
                    executionContext.setLocation(altLocation);
                }
                catch(Exception e)
                {
                    throw new TableException("'" + LOCATION_VARIABLE + "' variable '" + altLocString + "' not found", e);
                }
            }
        }
    }

    @NotNull
    public TableProvider findProvider(String referenceName) throws TableNotFoundException {
        return tableProvidersManager.findProviderForTable(referenceName);
    }

    @NotNull
    public Table createTable(@NotNull Reader reader, @NotNull ExecutionContext executionContext) throws TableException {
        TableDefinitionPersisted def;

        try {
            // The decoder receives both the store and this registry.
            def = new TableJsonDecoder(tableStore, this).decode(reader, true);
            Map<String, TableVariable> tableVariableMap = buildTableVariableMapFromDefinitions(def.tableDefinition.getTableVariableDefinitions());
            executionContext.addTableVariables(tableVariableMap);
        }
        catch(Exception e)
        {
            throw new TableException("Failed to decode data - " + e.getMessage(), e);
        }
        tryAlternateLocation(executionContext);
        tryMaxRowsOverride(executionContext);

        // A new TableCreator is made for each call.
        TableCreator tableCreator = tableCreatorFactory.create();

        return tableCreator.createTable(def, executionContext);
    }

    @NotNull
    public TableDefinitionPersisted getTableDefinition(String referenceName) throws TableException {
        try
        {
            return tableStore.createTable(referenceName);
        }
        catch(TableException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new TableException("Invalid table '" + referenceName + "': " + e.getMessage(), e);
        }
    }

    @NotNull
    public List<TableReference> getTablesForLocation(@NotNull Operator operator, @NotNull Location operatorLocation) {

        List<TableReference> resultList = new ArrayList<>();

        TableReferenceFactory referenceFactory = new TableReferenceFactoryImpl();

        tableProvidersManager.forEachProvider(tableProvider -> {
            resultList.addAll(tableProvider.getTablesForLocation(referenceFactory, operator, operatorLocation));
        });

       return resultList;
    }

    @NotNull
    public List<TableVariableDefinition> getTableVariableDefinitions(String tableName) throws TableException {
        return findProvider(tableName).getTableVariableDefinitions(tableName);
    }

    @NotNull
    public TableReferenceContainer getAllStoredTables() {
        return tableStore.getTablesList();
    }

    @NotNull
    public String getTableDefinitionAsJson(@NotNull String referenceName) throws TableException {
        TableDefinitionPersisted def = getTableDefinition(referenceName);
        return new TableJsonEncoder().encodeTable(def, true);
    }

    public void saveTableDefinitionFromJsonStream(@NotNull AuditLogManager auditLogManager, @NotNull Reader reader) throws TableException {
        // Decoding and saving both happen inside TableJsonDecoder, which is given the store, this
        // registry and the audit log manager.
        TableJsonDecoder tableJsonDecoder = new TableJsonDecoder(tableStore, this);
        tableJsonDecoder.decodeAndSave(auditLogManager, reader);
    }

    @NotNull
    public List<RowGeneratorDefinition> getRowGeneratorDefinitions() {
        return tableProvidersManager.getRowGeneratorProviders().getDefinitionsOnly();
    }

    @NotNull
    public List<ColumnGeneratorDefinition> getColumnGeneratorDefinitions() {
        return tableProvidersManager.getColumnGeneratorProviders().getDefinitionsOnly();
    }

    @NotNull
    public List<WhereGeneratorDefinition> getWhereGeneratorDefinitions() {
        return tableProvidersManager.getWhereGeneratorProviders().getDefinitionsOnly();
    }

    @NotNull
    public List<TableProcessorDefinition> getTableProcessorDefinitions() {
        return tableProvidersManager.getTableProcessorProviders().getDefinitionsOnly();
    }
    
    @NotNull
    @Override
    public RowGeneratorDefinition getRowGeneratorDefinition(@NotNull String referenceName) throws IllegalArgumentException {
        return tableProvidersManager.getRowGeneratorProviders().getDefinition(referenceName);
    }

    @NotNull
    @Override
    public WhereGeneratorDefinition getWhereGeneratorDefinition(@NotNull String referenceName) throws IllegalArgumentException {
        return tableProvidersManager.getWhereGeneratorProviders().getDefinition(referenceName);
    }

    @NotNull
    @Override
    public ColumnGeneratorDefinition getColumnGeneratorDefinition(@NotNull String referenceName) throws IllegalArgumentException {
        return tableProvidersManager.getColumnGeneratorProviders().getDefinition(referenceName);
    }

    @NotNull
    @Override
    public TableProcessorDefinition getTableProcessorDefinition(@NotNull String referenceName) throws IllegalArgumentException {
        return tableProvidersManager.getTableProcessorProviders().getDefinition(referenceName);
    }

    /**
     * Starts from the provider's variable definitions and sets string values only for keys already
     * in the map. For example, definitions {region} with overrides {region: north, foo: 1} give
     * region the value north and ignore foo. Because location is always seeded, it can also be
     * overridden this way.
     */
    private Map<String, TableVariable> applyVariableOverrides(TableProvider tableProvider, String tableReferenceName, Map<String, String> variableOverrides) throws TableException {
        Map<String, TableVariable> tableVariableMap = buildTableVariableMapFromDefinitions(tableProvider.getTableVariableDefinitions(tableReferenceName));

        for(Map.Entry<String, String> entry : variableOverrides.entrySet())
        {
            TableVariable tableVariable = tableVariableMap.get(entry.getKey());
            if(tableVariable != null)
                tableVariable.setValueAsString(entry.getValue());

            // else throw away override
        }

        return tableVariableMap;
    }

    /**
     * LinkedHashMap keeps insertion order: location first, then definitions in list order. A
     * definition with an existing name replaces the earlier variable but keeps that key's original
     * position. A definition named location therefore replaces the seeded one while staying first.
     */
    private Map<String, TableVariable> buildTableVariableMapFromDefinitions(List<TableVariableDefinition> tableVariableDefinitions) throws TableException
    {
        Map<String, TableVariable> tableVariableMap = new LinkedHashMap<>();

        // Seeding guarantees that tryAlternateLocation finds a location variable; the empty
        // default means no location change.
        TableVariable locVar = new TableVariable(LOCATION_VARIABLE, VariableType.String);
        locVar.setValue("");
        tableVariableMap.put(LOCATION_VARIABLE, locVar);

        for(TableVariableDefinition definition : tableVariableDefinitions)
        {
            TableVariable tableVariable = new TableVariable(definition.getReferenceName(), definition.getDisplayName(), definition.getType(), definition.isEditable());
            tableVariable.setValueAsString(definition.getValue());
            tableVariableMap.put(tableVariable.getReferenceName(), tableVariable);
        }

        return tableVariableMap;
    }
}
