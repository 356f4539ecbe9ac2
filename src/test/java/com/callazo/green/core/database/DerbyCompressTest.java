/*
 * Runs DerbyCompress.main on a newly created system with verbose output, capturing System.out to
 * check that a table of each of the core, audit, event and trend databases was compressed. The
 * first test then opens the system and reads a node to show the data survived. The second test
 * first adds a view to the core database, then checks that the view is not compressed while the
 * tables still are, and drops the view afterwards.
 */
package com.callazo.green.core.database;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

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
        // System.out is swapped for a buffer so the "-v" log can be searched, and it is restored
        // in finally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            DerbyCompress.main(new String[]{"compact1", "-v"});
        } finally {
            System.setOut(old);
        }
        String log = out.toString();
        // Each entry is a database name and one of its tables, matched against lines such as
        // "Compressing core NODE:".
        for (String table : new String[]{"core NODE", "audit AUDITLOGDATA", "event EVENT_RECORD", "trend DATASOURCES"})
            assertTrue(log.contains("Compressing " + table + ":"), table + "\n" + log);

        CoreDatabaseServer.open("compact1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open()) {
            // dsoffset exists in a new system; reading it shows the core database is still usable
            // after compaction.
            assertNotNull(session.getExpectedNode("/trees/config/system/miscellaneous/dsoffset"));
        } finally {
            CoreDatabaseServer.close();
        }
    }

    @Test
    void aViewIsLeftOutAndEveryTableOfTheFourDatabasesIsStillCompacted() throws Exception {
        // a view on the core database (as one made for a report), next to its tables
        String core = "jdbc:derby:" + new File(DatabaseProperties.getSystemRootDir("compact1"), "databases/core").getAbsolutePath();
        // The view over SVWEB.NODE is made directly through JDBC before DerbyCompress runs, so it
        // sits next to the tables main walks.
        try (Connection c = DriverManager.getConnection(core); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE VIEW SVWEB.NODE_NAMES AS SELECT DBID_, REFERENCE_NAME_ FROM SVWEB.NODE");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            DerbyCompress.main(new String[]{"compact1", "-v"});
        } finally {
            System.setOut(old);
            // Dropped in finally so the system is left without the view even if main fails.
            try (Connection c = DriverManager.getConnection(core); Statement s = c.createStatement()) {
                s.executeUpdate("DROP VIEW SVWEB.NODE_NAMES");
            }
            try {
                // Shuts the embedded core database down so no connection from this test stays on
                // it.
                DriverManager.getConnection(core + ";shutdown=true");
            } catch (SQLException expected) {
                // a database shutdown always reports itself as an SQLException
            }
        }
        String log = out.toString();
        // NODE_NAMES must not be compressed, while each of the four tables still is.
        assertFalse(log.contains("Compressing core NODE_NAMES:"), log);
        for (String table : new String[]{"core NODE", "audit AUDITLOGDATA", "event EVENT_RECORD", "trend DATASOURCES"})
            assertTrue(log.contains("Compressing " + table + ":"), table + "\n" + log);
    }
}
