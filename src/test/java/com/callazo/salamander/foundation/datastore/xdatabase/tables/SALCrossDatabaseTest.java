/*
 * Checks that creating a SAL database on embedded Derby stores the login password in a form
 * different from the plain text, while the account mapper still returns the plain text with full
 * access. Each test points the product directories and the Derby system home at a temporary
 * folder, and restores both afterwards. The test creates and closes the database with one
 * instance, then reopens it with a fresh instance, so the checks read what was written to disk.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A SAL database created on embedded Derby. */
class SALCrossDatabaseTest {
    @TempDir
    Path tmp;
    private CJDirectory oldDirs;
    private String oldHome;

    @BeforeEach
    void useTempInstallation() {
        // The product directories are global, so the previous value is kept for restore() to put
        // back and later tests are not affected.
        oldDirs = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(tmp.toFile()));
        // setProperty returns the previous value, or null if the property was unset; restore()
        // relies on that value.
        oldHome = System.setProperty("derby.system.home", tmp.toString());
    }

    @AfterEach
    void restore() {
        CJProductDirectories.init(oldDirs);
        // System.setProperty throws on a null value, so an originally unset property has to be
        // cleared instead.
        if (oldHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", oldHome);
    }

    @Test
    void createStoresLoginPasswordEncrypted() throws Exception {
        File dir = tmp.resolve("sal").toFile();
        // Only the diagnostics name and the location are supplied; the connection info is built
        // from this environment.
        DatabaseConnectionInfo info = new DatabaseEnvironment() {
            public String getNameForDiagnostics() { return "test"; }
            public File getDatabaseLocation() { return dir; }
        }.newDatabaseConnectionInfo();
        info.setUser("specuser");
        info.setPasswd("a-password-of-32-characters-long");

        SALCrossDatabase db = new SALCrossDatabase();
        db.initialize(null);
        db.createDatabase(info);
        // Closing here and opening with a new instance makes the checks below depend on the stored
        // data rather than on the creating object's state.
        db.closeDatabase();

        SALCrossDatabase opened = new SALCrossDatabase();
        opened.initialize(null);
        opened.openDatabase(info);
        try {
            String stored = opened.runQuery(access -> {
                Result r = access.execute(opened.buildSelect(opened.accessControlTable.password));
                // Takes the first row's password column, or null when the table has no rows, which
                // the next assertion turns into a failure.
                return r.next() ? r.get(opened.accessControlTable.password) : null;
            });
            assertNotNull(stored);
            // The raw column must not hold the plain password given at creation.
            assertNotEquals("a-password-of-32-characters-long", stored);

            AccessControlDef account = AccessControlMapper.findByUserName(opened, "specuser");
            assertNotNull(account);
            // Read through the mapper, the same account yields the plain password again.
            assertEquals("a-password-of-32-characters-long", account.getPassword());
            assertEquals(AccessControlDef.AccessLevel.full, account.getAccessLevel());
        } finally {
            // Closed in finally so a failed assertion does not leave the Derby database open.
            opened.closeDatabase();
        }
    }
}
