package com.callazo.green.addonsupport.access;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** An add-on reads a Derby system through a root system connection. */
class SystemConnectionTest {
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
    void readTreeAndResolvePath() throws Exception {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        List<String> names = conn.runReadAction(access -> {
            List<String> out = new ArrayList<>();
            Location geo = access.getGeoRoot();
            out.add(geo.getReferenceName());
            out.add(String.valueOf(geo.getType()));
            out.add(access.resolveGQLPath(geo.getGQLPath()).getReferenceName());
            out.add(access.getNetRoot().getReferenceName());
            out.add(String.valueOf(geo.hasParent()));
            return out;
        });
        assertEquals(List.of("geographic", "System", "geographic", "network", "false"), names);

        assertThrows(ActionExecutionException.class,
                () -> conn.runReadAction((ReadAction) access -> access.getGeoRoot().getChild("no_such_room")));
    }
}
