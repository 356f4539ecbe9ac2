package com.callazo.green.core.database;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

/** Compacting the four Derby databases of a system leaves its data readable. */
class DerbyCompressTest {

    @BeforeAll
    static void installation() throws Exception {
        CoreTestSystems.enter();
        CoreTestSystems.create("compact1");
    }

    @AfterAll
    static void back() {
        CoreTestSystems.leave();
    }

    @Test
    void compactsEveryTableOfTheFourDatabases() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            DerbyCompress.main(new String[]{"compact1", "-v"});
        } finally {
            System.setOut(old);
        }
        String log = out.toString();
        for (String table : new String[]{"core NODE", "audit AUDITLOGDATA", "event EVENT_RECORD", "trend DATASOURCES"})
            assertTrue(log.contains("Compressing " + table + ":"), table + "\n" + log);

        CoreDatabaseServer.open("compact1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open()) {
            assertNotNull(session.getExpectedNode("/trees/config/system/miscellaneous/dsoffset"));
        } finally {
            CoreDatabaseServer.close();
        }
    }
}
