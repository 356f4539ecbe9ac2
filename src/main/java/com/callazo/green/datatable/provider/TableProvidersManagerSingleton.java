/*
 * Builds one process-wide TableProvidersManager when the class is initialized and returns it on
 * demand. The manager is backed by the extension manager's provider lists for five extension point
 * names. Each generator list is wrapped in a DefinitionGeneratorProviderList with a short label,
 * and a new SystemTableProvider is created for it here.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;

public class TableProvidersManagerSingleton {

    private static final ExtensionProviderList<TableProvider> tableProviders = ExtensionManager.getProviderList("table-provider", TableProvider.class);
    private static final ExtensionProviderList<RowGeneratorProvider> rowProviders = ExtensionManager.getProviderList("table-row-generator-provider", RowGeneratorProvider.class);
    private static final ExtensionProviderList<ColumnGeneratorProvider> columnProviders = ExtensionManager.getProviderList("table-column-generator-provider", ColumnGeneratorProvider.class);
    private static final ExtensionProviderList<TableProcessorProvider> tableProcessorProviders = ExtensionManager.getProviderList("table-processor-provider", TableProcessorProvider.class);
    private static final ExtensionProviderList<WhereGeneratorProvider> whereProviders = ExtensionManager.getProviderList("table-where-generator-provider", WhereGeneratorProvider.class);

    /**
     * Static fields initialize in textual order, so this line must stay below the five list
     * fields; moved above them, the factory method would pass null lists to the manager.
     */
    private static TableProvidersManager tableProvidersManager = createTableProviderManager();

    private static TableProvidersManager createTableProviderManager()
    {
        return new TableProvidersManager(tableProviders, new SystemTableProvider(),
                new DefinitionGeneratorProviderList<>(rowProviders, "row"),
                new DefinitionGeneratorProviderList<>(columnProviders, "column"),
                new DefinitionGeneratorProviderList<>(tableProcessorProviders, "processor"),
                new DefinitionGeneratorProviderList<>(whereProviders, "where"));
    }

    public static TableProvidersManager getTableProvidersManager()
    {
        return tableProvidersManager;
    }
}
