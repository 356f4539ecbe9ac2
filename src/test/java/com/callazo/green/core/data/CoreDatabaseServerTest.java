/*
 * Each test that needs a system creates its own on embedded Derby, under a name no other test
 * uses, inside the temporary installation that CoreTestSystems enters once before all tests and
 * leaves afterwards. Systems are opened in tools mode, and changes are made in writable sessions
 * that are committed. The root session is then written to the database and the system is closed
 * and reopened, so each check reads what was stored rather than the tree in memory. After every
 * test, any system still open is closed so that the next test's open is not refused.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.database.DatabaseProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Systems on embedded Derby: a new system gets its four databases and the node tree of
 * structure.xml and renewdb.xml, and nodes written in a data session are there when it is opened again.
 */
class CoreDatabaseServerTest {

    /**
     * Root of the temporary installation returned by enter; the failing-load test writes its mount
     * file here, outside any system directory.
     */
    private static File base;

    @BeforeAll
    static void installation() throws IOException {
        base = CoreTestSystems.enter();
    }

    /**
     * Several tests end with their system open: the double-open test deliberately leaves site4
     * open. Without this close, the next test's open would fail with the "more than once" error.
     */
    @AfterEach
    void closeSystem() {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @AfterAll
    static void back() {
        CoreTestSystems.leave();
    }

    @Test
    void createAnEmptySystemThenReadAndWriteItsNodes() throws Exception {
        File sys = CoreTestSystems.create("site1");

        assertTrue(new File(sys, "db.properties").isFile());
        assertTrue(new File(sys, "system.properties").isFile());
        for (String db : new String[]{"core", "event", "trend", "audit"})
            assertTrue(new File(sys, "databases/" + db).isDirectory(), db);
        assertTrue(new File(sys, "views/graphics").isDirectory());
        assertTrue(CoreDatabaseServer.getSystemDirs().contains("site1"));

        CoreDatabaseServer.open("site1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            // getDSTSavings is in milliseconds, so dividing by 60000 gives minutes: 3600000
            // becomes 60, and a zone without daylight saving gives 0. A new system's dsoffset must
            // equal that value.
            int dst = TimeZone.getDefault().getDSTSavings() / 60000;
            assertEquals(dst, session.getExpectedNode("/trees/config/system/miscellaneous/dsoffset").asInteger().getValue());
            assertEquals(10, session.getExpectedNode("/trees/config/system/miscellaneous/dsdates").getChildren().size());
            session.getExpectedNode("/trees/geographic").createChild((short) 4, "hall");
            session.commit();
        }
        // tools mode writes the root session to the database only when asked
        CoreDataSession.getRootSession().commitRootToDB();
        // Closing and reopening forces the later lookup of hall to come from what commitRootToDB
        // stored.
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("site1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open()) {
            assertEquals("hall", session.getExpectedNode("/trees/geographic/hall").getReferenceName());
        }
    }

    @Test
    void theAdministratorOfANewSystemLogsInWithAnEmptyPasswordUntilOneIsSet() throws Exception {
        CoreTestSystems.create("site3");
        CoreDatabaseServer.open("site3", false, true, CoreDatabaseServer.TOOLS_MODE);
        // as the site builder logs into a database it has just created
        assertTrue(Operator.getOperator("administrator", "", true, true, "test").isAdministrator());

        // as create-empty-system gives the administrator its password
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            // The password and user name go through one writable session and count only once it is
            // committed and the root is written to the database.
            Operator.assignAdminPassword(session, "Secret1");
            Operator.assignAdminUserName(session, "administrator");
            session.commit();
        }
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("site3", false, true, CoreDatabaseServer.TOOLS_MODE);
        assertEquals("administrator", Operator.getOperator("administrator", "Secret1", true, true, "test").getLoginName());
        // After reopening, the new password logs in, and the empty password that worked on the
        // fresh system now throws.
        assertThrows(CJException.class, () -> Operator.getOperator("administrator", "", true, true, "test"));
    }

    @Test
    void aSystemOpenInThisProgramIsNotOpenedASecondTimeEvenWithOverride() throws Exception {
        // on Derby the CJ_LOCK lock is off (DerbyBridge.usesDatabaseLocking): another program waits
        // while the engine here has the database booted, and this program refuses a second open
        CoreTestSystems.create("site4");
        // The first open passes false as its third argument and the second passes true; even so,
        // the second is refused and the first stays available.
        CoreDatabaseServer.open("site4", false, false, CoreDatabaseServer.TOOLS_MODE);

        CoreDatabaseException e = assertThrows(CoreDatabaseException.class,
                () -> CoreDatabaseServer.open("site4", false, true, CoreDatabaseServer.TOOLS_MODE));
        assertEquals("Can't open database more than once.", e.getMessage());
        assertTrue(CoreDatabaseServer.isDatabaseAvailable());
    }

    @Test
    void aNewSystemThatFailsToLoadIsRemoved() throws Exception {
        File bad = new File(base, "bad.xml");
        // The mount data holds an element of a type the loader does not accept, so creating a
        // system from this file fails part way.
        Files.writeString(bad.toPath(), "<MOUNTDATA><NO-SUCH-TYPE reference-name=\"x\"/></MOUNTDATA>");

        assertThrows(CoreDatabaseException.class, () -> CoreDatabaseServer.createSystem("site2", bad,
                DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType())));
        // Once creation fails, neither the system directory nor an open database may remain.
        assertFalse(DatabaseProperties.getSystemRootDir("site2").exists());
        assertFalse(CoreDatabaseServer.isDatabaseAvailable());
    }

    @Test
    void aNewSystemCancelledOnceItsDatabasesAreMadeIsClosed() throws Exception {
        // the user cancels while the databases are made: the check after them sees it
        int[] checks = {0};
        CoreDatabaseServer.createSystem("site5", new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml"), true,
                DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType()),
                new LongOperationInteractionInterface() {
                    // The counter makes the first check return false (count 1) and every later
                    // check return true (count 2 and on), so cancellation is seen at the second
                    // check.
                    public boolean hasCancelled() { return ++checks[0] > 1; }
                    public void operationHasBeenCanceled() { }
                    public void addSteps(int numberOfSteps) { }
                    public void stepComplete() { }
                    public void endingOperation() { }
                });
        // A cancelled creation must leave no database open.
        assertFalse(CoreDatabaseServer.isDatabaseAvailable());
    }

    @Test
    void aChangeOfANodeThatIsGoneStillEndsTheBatchOfTheWatchers() throws Exception {
        CoreTestSystems.create("site6");
        CoreDatabaseServer.open("site6", false, true, CoreDatabaseServer.TOOLS_MODE);
        Long gone;
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE)) {
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 4, "hall");
            session.commit();
            // The dbid is taken after the first commit and kept. The node is then deleted and
            // committed, so the id names a node that no longer exists.
            gone = hall.getDbidObject();
            hall.delete();
            session.commit();
        }
        try (CoreDataSession session = CoreDataSession.open()) {
            ChangeWatchContext context = ChangeWatchContext.getWatchContext(session);
            List<String> seen = new ArrayList<>();
            context.addChangeSetWatcher(new ChangeSetWatcher() {
                public void preChanges() { seen.add("pre"); }
                public void postChanges() { seen.add("post"); }
            });
            try {
                // The change names the deleted node; the watcher must still get its pre and post
                // calls, in that order.
                ChangeWatchContext.propertyChanged(List.of(new Change(gone, ChangeProperty.HAS_SCHEDULE)));
            } finally {
                // Closing in finally releases the watch context even if propertyChanged throws,
                // before the recorded calls are checked.
                context.close();
            }
            assertEquals(List.of("pre", "post"), seen);
        }
    }

    @Test
    void aNodeWhoseParameterNeedsWritingKeepsThatFlagInItsXml() {
        DbNodeData data = new DbNodeData();
        data.setString(CoreNodeConstants.REFERENCE_NAME, "par");
        // The flags string is set as read from XML and must come back unchanged in the written
        // flags attribute.
        data.setFlagsFromXml("Dp");
        StringWriter xml = new StringWriter();
        try (XmlPrintWriter out = new XmlPrintWriter(xml, 200)) {
            data.writeXmlAttributes(out, 0, null, null);
        }
        // The written XML is passed as the failure message, so a missing attribute shows what was
        // written instead.
        assertTrue(xml.toString().contains("flags=\"Dp\""), xml.toString());
    }
}
