/*
 * Maps table reference names to the provider that owns them and hands out the four
 * generator-provider lists (row, column, processor, where). The built-in system provider is
 * consulted before the extension-supplied table providers, both when searching for a table and
 * when visiting every provider. The constructor registers this object as a listener on the table
 * provider list and on the extension list behind each generator list. Whichever list reports a
 * change, the table store cache is invalidated only when the added or removed object is a
 * TableProvider, and that invalidation happens on a separate thread.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.engine.TableNotFoundException;
import com.callazo.green.datatable.engine.serializer.TableStoreCache;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;
import com.callazo.green.datatable.generators.TableProcessorDefinition;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;
import com.callazo.green.extensionsupport.ExtensionProviderList;

import java.util.function.Consumer;

/**
 * This class keeps track of all the providers
 */
public class TableProvidersManager implements ExtensionProviderList.Listener
{
    private final SystemTableProvider systemTableProvider;
    private final ExtensionProviderList<TableProvider> tableProviders;

    private final DefinitionGeneratorProviderList<RowGeneratorDefinition, RowGeneratorProvider> rowGeneratorProviders;
    private final DefinitionGeneratorProviderList<ColumnGeneratorDefinition, ColumnGeneratorProvider> columnGeneratorProviders;
    private final DefinitionGeneratorProviderList<TableProcessorDefinition, TableProcessorProvider> tableProcessorProviders;
    private final DefinitionGeneratorProviderList<WhereGeneratorDefinition, WhereGeneratorProvider> whereGeneratorProviders;

    public TableProvidersManager(ExtensionProviderList<TableProvider> tableProviders,
                                 SystemTableProvider systemTableProvider,
                                 DefinitionGeneratorProviderList<RowGeneratorDefinition, RowGeneratorProvider> rowGeneratorProviders,
                                 DefinitionGeneratorProviderList<ColumnGeneratorDefinition, ColumnGeneratorProvider> columnGeneratorProviders,
                                 DefinitionGeneratorProviderList<TableProcessorDefinition, TableProcessorProvider> tableProcessorProviders,
                                 DefinitionGeneratorProviderList<WhereGeneratorDefinition, WhereGeneratorProvider> whereGeneratorProviders)
    {
        this.tableProviders = tableProviders;
        this.systemTableProvider = systemTableProvider;
        this.rowGeneratorProviders = rowGeneratorProviders;
        this.columnGeneratorProviders = columnGeneratorProviders;
        this.tableProcessorProviders = tableProcessorProviders;
        this.whereGeneratorProviders = whereGeneratorProviders;

        // Registration happens after every field is assigned, so this object is fully set up
        // before it is handed to the five listener lists.
        this.tableProviders.addListener(this);
        this.rowGeneratorProviders.getProviderExtenstionList().addListener(this);
        this.columnGeneratorProviders.getProviderExtenstionList().addListener(this);
        this.tableProcessorProviders.getProviderExtenstionList().addListener(this);
        this.whereGeneratorProviders.getProviderExtenstionList().addListener(this);
    }

    public DefinitionGeneratorProviderList<RowGeneratorDefinition, RowGeneratorProvider> getRowGeneratorProviders()
    {
        return rowGeneratorProviders;
    }

    public DefinitionGeneratorProviderList<ColumnGeneratorDefinition, ColumnGeneratorProvider> getColumnGeneratorProviders()
    {
        return columnGeneratorProviders;
    }

    public DefinitionGeneratorProviderList<TableProcessorDefinition, TableProcessorProvider> getTableProcessorProviders()
    {
        return tableProcessorProviders;
    }

    public DefinitionGeneratorProviderList<WhereGeneratorDefinition, WhereGeneratorProvider> getWhereGeneratorProviders()
    {
        return whereGeneratorProviders;
    }

    /**
     * Receives notifications from all five lists; an added object that is not a TableProvider
     * causes no cache reset.
     */
    public void providerAdded(Object provider)
    {
        if(provider instanceof TableProvider)
            resetCacheInAnotherThread();
    }

    /**
     * Mirrors providerAdded: only a removed TableProvider resets the cache.
     */
    public void providerRemoved(Object provider)
    {
        if(provider instanceof TableProvider)
            resetCacheInAnotherThread();
    }

    /**
     * Invalidation runs on a new thread named ResetTableStoreCache, so the listener callback
     * returns at once. Each added or removed table provider starts its own thread, and nothing
     * here waits for these threads or orders them.
     */
    private static void resetCacheInAnotherThread()
    {
        new Thread(() -> TableStoreCache.getTableStoreCache().invalidate(), "ResetTableStoreCache").start();
    }

    /**
     * The system provider is visited first, then each extension provider in the list's iteration
     * order.
     */
    public void forEachProvider(Consumer<TableProvider> action)
    {
        action.accept(systemTableProvider);
        tableProviders.forEach(action);
    }

    /**
     * Returns the first provider whose isMyTable accepts the name. A name claimed by both the
     * system provider and an extension provider resolves to the system provider. If no provider
     * claims it, TableNotFoundException carries the name in its message.
     */
    public TableProvider findProviderForTable(String referenceName) throws TableNotFoundException
    {
        if(systemTableProvider.isMyTable(referenceName))
            return systemTableProvider;
        for(TableProvider tableProvider : tableProviders)
        {
            if(tableProvider.isMyTable(referenceName))
                return tableProvider;
        }

        throw new TableNotFoundException("No such table '" + referenceName + "'");
    }

    public SystemTableProvider getSystemTableProvider()
    {
        return systemTableProvider;
    }
}
