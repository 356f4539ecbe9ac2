/*
 * Builds a new Derby system in a temporary directory and asks the DataTableRegistry for the
 * quarantine system table through a read action on the root system connection. Setup saves the
 * product directories, Derby's home property and the security policy before changing them. It
 * copies the core and xmlfiles resources into the temporary base and points the product
 * directories at it before the system is created and opened. Teardown restores all three saved
 * values. The test checks the table's column reference names, that a new system has no rows, and
 * that an unknown table name throws TableNotFoundException.
 */
package com.callazo.green.datatable.registry;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableNotFoundException;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A system report built through the data table registry on a Derby system. */
class DataTableRegistryTest {
    /**
     * The temporary directory is static, so one directory serves the whole class, matching the
     * once-per-class setup and teardown.
     */
    @TempDir
    static File base;
    private static CJDirectory oldDirs;
    private static String derbyHome;
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception {
        oldDirs = CJProductDirectories.getDirectories();
        derbyHome = System.getProperty("derby.system.home");
        oldPolicy = Policy.getPolicy();
        // The resources are copied first, so they are under the base when the product directories
        // switch to it and the system is created there.
        FileUtils.copyDirectory(new File("install/resources/core"), new File(base, "resources/core"));
        FileUtils.copyDirectory(new File("install/resources/xmlfiles"), new File(base, "resources/xmlfiles"));
        CJProductDirectories.init(new StandardCJDirectory(base));
        CoreDatabaseServer.createSystem("site1", DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType()));
        CoreDatabaseServer.open("site1", false, true, CoreDatabaseServer.TOOLS_MODE);
        // Security is initialised after the database is open, with an addons folder under the
        // temporary base.
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back() {
        Policy.setPolicy(oldPolicy);
        // The database is closed only if it is still available, before the old directories return.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CJProductDirectories.init(oldDirs);
        // A null saved home means the property was unset, so it is cleared; System.setProperty
        // would refuse a null value.
        if (derbyHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", derbyHome);
    }

    @Test
    void systemReportOnNewSystem() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The context gets the read access, the connection's operator and the geographic root, and
        // its last two arguments are null.
        Table table = conn.runReadAction((ReadActionResult<Table>) access -> DataTableRegistry.create().createTable("systemtable_quarant",
                new ExecutionContext(access, conn.getOperator(), access.getGeoRoot(), null, null), Map.of()));
        List<String> columns = new ArrayList<>();
        for (Column c : table.getColumns())
            columns.add(c.getReferenceName());
        assertEquals(List.of("eq", "trend", "minColumn", "maxColumn", "totColumn"), columns);
        assertTrue(table.getRows().isEmpty(), "a new system has nothing in quarantine");

        // An unknown reference name throws even with an empty context and no parameters.
        assertThrows(TableNotFoundException.class, () ->
                DataTableRegistry.create().createTable("no_such_table", new ExecutionContext(), Map.of()));
    }
}
