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
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;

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
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
        CJProductDirectories.init(oldDirs);
        if (derbyHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", derbyHome);
    }

    @Test
    void countAlarmsOnNewSystem() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        AlarmFilterRecord all = new AlarmFilterRecord();
        AlarmApiService service = new AlarmApiService();
        assertEquals(0, service.countAlarms(conn, all).getSuccess());
        AlarmQueryRecord page = service.filterAlarms(conn, all, 10).getSuccess();
        assertTrue(page.alarms.isEmpty());
        assertNull(page.next);

        AlarmFilterRecord elsewhere = new AlarmFilterRecord();
        elsewhere.location = "#no_such_place";
        ActionExecutionException e = assertThrows(ActionExecutionException.class, () -> service.countAlarms(conn, elsewhere));
        assertTrue(e.getCause() instanceof UnresolvableException);
    }
}
