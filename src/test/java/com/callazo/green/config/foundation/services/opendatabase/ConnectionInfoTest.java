/*
 * Writes a db.properties file into a temporary system folder, loads it through ConnectionInfo and
 * checks how a change to the core server spreads to the other databases. The product directories
 * point at an install folder before each test and are reset to null afterwards so later tests do
 * not inherit them.
 */
package com.callazo.green.config.foundation.services.opendatabase;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.database.DBInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The connection settings of an existing system: a change of the main (core) server is copied
 * only to the databases that share its server.
 */
class ConnectionInfoTest {

    @TempDir
    File system;

    @BeforeEach
    void installation() {
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
    }

    @AfterEach
    void back() {
        CJProductDirectories.init(null);
    }

    @Test
    void aMainServerChangeLeavesADatabaseOnItsOwnServer() throws Exception {
        // All four types share user, type, port and instance, and only event has its own server,
        // so after the change event must keep alarms.example while trend follows core to
        // main2.example.
        StringBuilder properties = new StringBuilder("database.user=svweb\n");
        for (String type : new String[] {"core", "event", "trend", "audit"}) {
            String server = type.equals("event") ? "alarms.example" : "main.example";
            properties.append(type).append(".dbtype=PostgreSQL\n")
                    .append(type).append(".server=").append(server).append('\n')
                    .append(type).append(".port=5432\n")
                    .append(type).append(".instance=site\n");
        }
        Files.writeString(new File(system, "db.properties").toPath(), properties);

        // The parent returns the temporary folder as the system name, which is where the
        // properties file was written.
        ConnectionInfo info = new ConnectionInfo(new ConnectionInfo.ConnectionInfoParent() {
            public String getSystemName() { return system.getAbsolutePath(); }

            public String getDatabaseType() { return "PostgreSQL"; }
        });

        info.setServerField(DBInfo.Set.DBType.Core, "main2.example");

        assertEquals("alarms.example", info.getServerField(DBInfo.Set.DBType.Event));
        assertEquals("main2.example", info.getServerField(DBInfo.Set.DBType.Trend));
    }
}
