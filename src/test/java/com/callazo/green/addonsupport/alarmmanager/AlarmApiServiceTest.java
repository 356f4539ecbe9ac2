/*
 * Exercises AlarmApiService against a new Derby system through the root SystemConnection, covering
 * counting, paging and category exclusion of alarms. Each service call returns a result whose
 * getSuccess() holds the value. As in the other Derby test, one temporary system serves the whole
 * class, and the directories, Derby home and security Policy are put back afterwards. Tests that
 * need alarms add raw event records with events() and remove them in finally, so every test starts
 * from an empty event list.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.alarmmanager.records.AlarmQueryRecord;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alarm counts through the REST-side service on a new Derby system. */
class AlarmApiServiceTest {
    /**
     * Static, so one folder serves setup and every test in the class.
     */
    @TempDir
    static File base;
    /**
     * This and the next two are saved in setup and restored in back().
     */
    private static CJDirectory oldDirs;
    private static String derbyHome;
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception {
        oldDirs = CJProductDirectories.getDirectories();
        derbyHome = System.getProperty("derby.system.home");
        oldPolicy = Policy.getPolicy();
        FileUtils.copyDirectory(new File("install/resources/core"), new File(base, "resources/core"));
        FileUtils.copyDirectory(new File("install/resources/xmlfiles"), new File(base, "resources/xmlfiles"));
        CJProductDirectories.init(new StandardCJDirectory(base));
        CoreDatabaseServer.createSystem("site1", DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType()));
        CoreDatabaseServer.open("site1", false, true, CoreDatabaseServer.TOOLS_MODE);
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back() {
        Policy.setPolicy(oldPolicy);
        // Skips close when setup stopped before opening the database.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CJProductDirectories.init(oldDirs);
        // Cleared rather than set when no value was saved, because setProperty refuses null.
        if (derbyHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", derbyHome);
    }

    @Test
    void countAlarmsOnNewSystem() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // A filter with no fields set is expected to match every alarm.
        AlarmFilterRecord all = new AlarmFilterRecord();
        AlarmApiService service = new AlarmApiService();
        assertEquals(0, service.countAlarms(conn, all).getSuccess());
        // Asks for a page of up to 10; on a new system it is empty and has no next page.
        AlarmQueryRecord page = service.filterAlarms(conn, all, 10).getSuccess();
        assertTrue(page.alarms.isEmpty());
        assertNull(page.next);

        AlarmFilterRecord elsewhere = new AlarmFilterRecord();
        // This location does not resolve, and the service reports it as an
        // ActionExecutionException whose cause is an UnresolvableException.
        elsewhere.location = "#no_such_place";
        ActionExecutionException e = assertThrows(ActionExecutionException.class, () -> service.countAlarms(conn, elsewhere));
        assertTrue(e.getCause() instanceof UnresolvableException);
    }

    /** Adds one system event (record type 6) per category, as the server records its own events. */
    private static List<CoreEventRecord> events(String... categories) throws Exception {
        List<CoreEventRecord> added = new ArrayList<>();
        // Integer division drops the milliseconds: 12345 becomes 12000, so generation and receipt
        // time hold the same whole-second value.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (String category : categories) {
            CoreEventRecord r = new CoreEventRecord();
            r.setRecordType(6);
            r.setShortText("event in " + category);
            r.setCategory(category);
            r.setGenerationTime(new Date(now));
            r.setReceiptTime(new Date(now));
            // Each record is kept after addRecord so delete() can remove it by the ID it then
            // holds.
            CoreEventRecordManager.addRecord(r);
            added.add(r);
        }
        return added;
    }

    private static void delete(List<CoreEventRecord> records) throws Exception {
        // Records are deleted one at a time by their ID.
        for (CoreEventRecord r : records)
            CoreEventRecordManager.deleteRecord(r.getRecordID());
    }

    @Test
    void excludedCategoriesAreAllLeftOut() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        AlarmApiService service = new AlarmApiService();
        // a new system has two categories
        List<AlarmCategoryRecord> categories = service.getCategories(conn).getSuccess();
        // The first two categories are used: events go twice to the first and once to the second.
        String first = categories.get(0).referenceName, second = categories.get(1).referenceName;
        List<CoreEventRecord> added = events(first, first, second);
        try {
            AlarmFilterRecord notSecond = new AlarmFilterRecord();
            notSecond.excludeCategories = List.of(second);
            // Excluding the second category leaves the two events of the first.
            assertEquals(2, service.countAlarms(conn, notSecond).getSuccess());

            AlarmFilterRecord neither = new AlarmFilterRecord();
            neither.excludeCategories = List.of(first, second);
            // Excluding both leaves none, for the count and for a page alike.
            assertEquals(0, service.countAlarms(conn, neither).getSuccess());
            assertTrue(service.filterAlarms(conn, neither, 10).getSuccess().alarms.isEmpty());
        } finally {
            // In finally, so the added events are gone even when an assertion fails.
            delete(added);
        }
    }

    @Test
    void aPreviousPageBeforeTheOldestAlarmIsEmpty() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        AlarmApiService service = new AlarmApiService();
        String category = service.getCategories(conn).getSuccess().get(0).referenceName;
        List<CoreEventRecord> added = events(category, category);
        try {
            AlarmQueryRecord page = service.filterAlarms(conn, new AlarmFilterRecord(), 10).getSuccess();
            // Both events added above show on the one page of 10.
            assertEquals(2, page.alarms.size());
            AlarmFilterRecord beforeOldest = new AlarmFilterRecord();
            // The first alarm on the page is taken as the oldest. Asking for the page before it
            // must give no alarms and no previous page.
            beforeOldest.previousPageId = page.alarms.get(0).alarmId;
            AlarmQueryRecord before = service.filterAlarms(conn, beforeOldest, 10).getSuccess();
            assertTrue(before.alarms.isEmpty());
            assertNull(before.previous);
        } finally {
            delete(added);
        }
    }
}
