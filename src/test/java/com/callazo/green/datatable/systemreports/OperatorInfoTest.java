/*
 * Builds the operators system report on a new system and finds the built-in administrator's row in
 * it. The report comes from the DataTableRegistry inside a read action on the root system
 * connection, with a context that carries the operator and the geographic root. Setup saves the
 * security policy before security is initialised in the test installation's addons folder.
 * Teardown puts the policy back before leaving the test systems.
 */
package com.callazo.green.datatable.systemreports;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The operators system report, built through the data table registry on a new system. */
class OperatorInfoTest {
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception {
        oldPolicy = Policy.getPolicy();
        // enter returns the base folder that the addons folder is taken from.
        File base = CoreTestSystems.enter();
        CoreTestSystems.create("opinfo1");
        CoreDatabaseServer.open("opinfo1", false, true, CoreDatabaseServer.TOOLS_MODE);
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back() {
        Policy.setPolicy(oldPolicy);
        CoreTestSystems.leave();
    }

    @Test
    void listsTheBuiltInAdministratorInOneDateColumn() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        Table table = conn.runReadAction((ReadActionResult<Table>) access -> DataTableRegistry.create().createTable(OperatorInfo.OPERATOR_TABLE_REF,
                new ExecutionContext(access, conn.getOperator(), access.getGeoRoot(), null, null), Map.of()));

        Row admin = null;
        // Rows are matched on the loginName cell, and if several matched, the last one would be
        // kept.
        for (Row row : table.getRows())
            if ("administrator".equals(row.getCell("loginName").getValue()))
                admin = row;
        assertNotNull(admin, "a new system's report lists its administrator");
        assertNotNull(table.findColumn("lastLogin"), "a new system shows the last login in one column");
        // never logged in: the hidden sort cell holds the oldest value, so the column sorts
        assertNotNull(admin.getCell("lastLogin_sort"), "the hidden last-login sort cell is filled");
        // The cell's value is read as a Number and compared as a long, so the check holds whatever
        // numeric type the report stores, as long as it equals -1000000000.
        assertEquals(-1_000_000_000L, ((Number) admin.getCell("lastLogin_sort").getValue()).longValue());
    }
}
