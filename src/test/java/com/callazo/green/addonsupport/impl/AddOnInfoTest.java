/*
 * Points the product directories and the core's system directory at a temporary folder for the
 * whole class, then checks the AddOnInfoInternal that the application context builds for an add-on
 * named notes. The checks cover its data and public folders under the system directory, its
 * private and global folders, a global data store written and read back as UTF-8, and the database
 * location derived from the data folder. A second test shows that AddOnInfo.getAddOnInfo is denied
 * until SecuritySupport installs the host policy. installation saves the process-wide directory
 * settings and restore puts them back, because both are static state that other tests see.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.AddOnInfo;
import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.access.DataStore;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.main.Core;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.SecuritySupport;
import com.callazo.green.xdatabase.DatabaseEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.security.Policy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An add-on's identity and its folders under the system and the program data, as the host hands them out. */
class AddOnInfoTest {
    @TempDir
    static File base;
    /**
     * Saved before the class runs and restored in restore, together with oldSystem.
     */
    private static CJDirectory oldDirs;
    private static File oldSystem;

    @BeforeAll
    static void installation() {
        oldDirs = CJProductDirectories.getDirectories();
        oldSystem = Core.getSystemDirectory();
        CJProductDirectories.init(new StandardCJDirectory(base));
        Core.setSystemDirectory(new File(base, "systems/site1"));
    }

    @AfterAll
    static void restore() {
        CJProductDirectories.init(oldDirs);
        Core.setSystemDirectory(oldSystem);
    }

    @Test
    void addOnFoldersAndDataStores() throws Exception {
        AddOnInfoInternal info = ApplicationContextFactory.getBean(AddOnInfoInternal.class, "addOnInfoNamed", "notes");
        assertEquals("notes", info.getName());
        // the folders sit under the system directory the process had when add-on support started
        File systemDir = info.getDataLocation().getParentFile().getParentFile();
        assertEquals(new File(systemDir, "webapp_data/notes"), info.getDataLocation());
        assertEquals(new File(systemDir, "webapp_public/notes"), info.getPublicDir());
        assertTrue(info.getPrivateDir().isDirectory());
        assertTrue(info.getGlobalDir().toPath().endsWith("resources/data/addons/notes"));

        DataStore store = info.getGlobalDataStores().getDataStore("settings.txt");
        try (PrintWriter w = store.getWriterUTF8()) {
            w.println("colour=grün");
        }
        // A fresh listing finds the file written through the first handle; taking the first entry
        // only works while settings.txt is the sole store.
        DataStore again = info.getGlobalDataStores().getDataStores().iterator().next();
        assertEquals("settings.txt", again.getName());
        // The non-ASCII character only survives if both the writer and the reader use UTF-8.
        assertEquals("colour=grün", again.getReaderUTF8().readLine());

        // the add-on's databases live in its data folder
        DatabaseEnvironment env = ApplicationContextFactory.getBean(DatabaseEnvironment.class, "databaseEnvironmentFor", info);
        assertEquals(new File(info.getDataLocation(), "database"), env.getDatabaseLocation());
    }

    @Test
    void apiNeedsTheHostPolicy() {
        // The policy is process-wide, so the old one is put back in finally even when an assertion
        // fails.
        Policy old = Policy.getPolicy();
        try {
            // Without the host policy the security check denies the call.
            assertThrows(AccessControlException.class, AddOnInfo::getAddOnInfo);

            // Installs the host policy, given a folder under the temporary base.
            SecuritySupport.getInstance().init(new File(base, "addons"));
            AddOnInfo info = AddOnInfo.getAddOnInfo();
            assertNotNull(info.getName());
        } finally {
            Policy.setPolicy(old);
        }
    }
}
