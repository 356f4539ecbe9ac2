/*
 * Creates a fresh test system, opens its core database in tools mode, and checks one case of
 * UpgradeDBHelper. The schema holds a single table, RETIRED, built with the flag true and with
 * auto-delete off. The live database lacks that table, and the helper must propose no change for
 * it.
 */
package com.callazo.green.core.database;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The changes an upgrade finds between a schema and the live database. */
class UpgradeDBHelperTest {

    /**
     * Runs once before the case: enters the test area, creates upgrade1 and opens it, so getCoreDB
     * below returns this database's bridge.
     */
    @BeforeAll
    static void installation() throws Exception {
        CoreTestSystems.enter();
        CoreTestSystems.create("upgrade1");
        CoreDatabaseServer.open("upgrade1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back() {
        CoreTestSystems.leave();
    }

    @Test
    void aDeletedTableKeptFromAutoDeleteIsNotAddedWhenAbsent() throws Exception {
        DatabaseDefinition schema = new DatabaseDefinition("core");
        TableDefinition retired = new TableDefinition("RETIRED", true);
        retired.setAutoDelete(false);
        schema.addTable(retired);
        // An empty result means the helper proposed nothing at all, including no addition of
        // RETIRED.
        assertTrue(new UpgradeDBHelper(CoreDatabaseServer.getCoreDB().getBridge()).getDatabaseUpgradeData(schema).isEmpty());
    }
}
