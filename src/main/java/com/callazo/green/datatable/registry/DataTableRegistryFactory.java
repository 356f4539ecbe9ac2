/*
 * Assembles a DataTableRegistryImpl from the shared provider manager, a TableStore rooted in the
 * tables directory under the system directory, and a new TableCreatorFactory. When the class is
 * loaded, it first copies four limits from integer system properties into TableBuilderImpl's
 * static defaults. The constants declared here are the fallbacks passed for those properties.
 */
package com.callazo.green.datatable.registry;

import com.callazo.green.core.main.Core;
import com.callazo.green.datatable.builder.TableBuilderImpl;
import com.callazo.green.datatable.engine.TableCreatorFactory;
import com.callazo.green.datatable.engine.serializer.TableSerializationFactory;
import com.callazo.green.datatable.engine.serializer.TableStore;
import com.callazo.green.datatable.engine.util.FileSystemAbstraction;
import com.callazo.green.datatable.provider.TableProvidersManager;
import com.callazo.green.datatable.provider.TableProvidersManagerSingleton;
import com.callazo.green.datatable.util.CoreHelper;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DataTableRegistryFactory
{
    /**
     * Fallback values handed to getIntSystemProperty for the table.maxrows,
     * table.maxrows_var_limit, table.maxcolumns and table.deferred_row_size properties.
     */
    public static final int DEFAULT_MAX_ROWS = 1000;
    public static final int DEFAULT_MAX_ROWS_VAR_LIMIT = 100000;
    public static final int DEFAULT_MAX_COLUMNS = 50;
    public static final int DEFAULT_DEFERRED_ROW_SIZE = 20;

    static {
        // These assignments run once, during class initialization, so property changes made
        // afterwards are not reread by this class.
        TableBuilderImpl.defaultMaxRows = new CoreHelper().getIntSystemProperty("table.maxrows", DEFAULT_MAX_ROWS);
        TableBuilderImpl.defaultMaxRowsVarLimit = new CoreHelper().getIntSystemProperty("table.maxrows_var_limit", DEFAULT_MAX_ROWS_VAR_LIMIT);
        TableBuilderImpl.defaultMaxColumns = new CoreHelper().getIntSystemProperty("table.maxcolumns", DEFAULT_MAX_COLUMNS);
        TableBuilderImpl.defaultDeferredRowSize = new CoreHelper().getIntSystemProperty("table.deferred_row_size", DEFAULT_DEFERRED_ROW_SIZE);
    }

    /**
     * Each call builds a new TableStore, FileSystemAbstraction, serialization factory and creator
     * factory. Only the provider manager is shared between the registries it returns.
     */
    public DataTableRegistryImpl create()
    {
        TableProvidersManager tableProvidersManager = TableProvidersManagerSingleton.getTableProvidersManager();

        TableSerializationFactory tableSerializationFactory = new TableSerializationFactory();

        FileSystemAbstraction fileSystemAbstraction = new FileSystemAbstraction();
        TableStore tableStore = new TableStore(getTablesDirectory(), fileSystemAbstraction, tableSerializationFactory);

        TableCreatorFactory tableCreatorFactory = new TableCreatorFactory();

        return new DataTableRegistryImpl(
                tableProvidersManager,
                tableCreatorFactory,
                tableStore);
    }

    /**
     * The lookup runs inside doPrivileged so the file checks use this code's own permissions under
     * a security manager. Only the final tables directory is created, with mkdir rather than
     * mkdirs, and the path is returned whether or not that creation succeeded.
     */
    public static File getTablesDirectory()
    {
        return AccessController.doPrivileged((PrivilegedAction<File>) () -> {
            File directory = new File(Core.getSystemDirectory(), "tables");

            if (!directory.exists())
                directory.mkdir();

            return directory;
        });
    }
}
