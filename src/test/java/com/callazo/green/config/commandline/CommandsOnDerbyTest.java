/*
 * Builds a temporary installation from the resources under install/, points the product
 * directories at it, and creates one Derby system named site1. Admin commands are then run
 * directly through their CommandEntry with standard output captured. The tests share the static
 * systems folder and the open database, and the ordered test that writes the settings file runs
 * before the unannotated ones. Afterwards the database is closed if a system directory is set, the
 * product directories are reset, and derby.system.home is restored.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreSettingsManager;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Admin commands on a system kept in embedded Derby, run as runMain joins them (behind its product
 * check). Every command is given -systemsdir: a refused product check resets the product
 * directories to the working directory's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsOnDerbyTest {

    @TempDir
    static File base;
    /**
     * The value of derby.system.home before the tests ran, possibly null, which back restores.
     */
    private static String derbyHome;
    /**
     * The installation's systems folder, which every command receives as -systemsdir.
     */
    private static File systems;

    @BeforeAll
    static void installationWithASystem() throws Exception {
        // Saved before anything can change the property, so back can restore or clear it.
        derbyHome = System.getProperty("derby.system.home");
        FileUtils.copyDirectory(new File("install/resources/core"), new File(base, "resources/core"));
        FileUtils.copyDirectory(new File("install/resources/xmlfiles"), new File(base, "resources/xmlfiles"));
        // Must come before getSystemsDir and createSystem so that both resolve inside the
        // temporary installation.
        CJProductDirectories.init(new StandardCJDirectory(base));
        systems = CJProductDirectories.getSystemsDir();
        DBInfo.Set set = DatabaseProperties.createDBInfoSet(CoreDatabaseServer.getTurnkeyDatabaseType());
        CoreDatabaseServer.createSystem("site1", set);
    }

    @AfterAll
    static void back() {
        if (Core.getSystemDirectory() != null) CoreDatabaseServer.close();
        CJProductDirectories.init(null);
        // Clears the property if it was absent before, because System.setProperty refuses a null
        // value.
        if (derbyHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", derbyHome);
    }

    /** Runs one command line as runMain does after its product check, and returns what it printed. */
    private static String run(String... args) throws Exception {
        // The table is keyed by lower-case command name, so the first argument is folded before
        // the lookup.
        CommandEntry entry = WebserverCommandsTest.commandTable().get(args[0].toLowerCase());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, so every println is already in the buffer when the buffer
        // is decoded with the same charset.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            entry.processCommand(args);
        } finally {
            // Restored in finally so that a command that throws does not leave System.out
            // redirected for later tests.
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void setDefaultSystemRecordsTheSystemInTheSettings() throws Exception {
        // Reads the private static location of the settings file by reflection, because the
        // command writes wherever that field points.
        Field f = AbstractSettingsManager.class.getDeclaredField("SERVER_PROPERTIES");
        f.setAccessible(true);
        File settings = (File) f.get(null);
        // the settings file is fixed when its class is first loaded: written only in this test's
        // folder or the test run's program data folder, and put back afterwards
        Assumptions.assumeTrue(settings.getAbsolutePath().startsWith(base.getAbsolutePath())
                || System.getProperty("cjprogramdata.dir") != null, settings.getPath());
        // A null here records that no file existed, so the finally block deletes the file instead
        // of rewriting it.
        byte[] before = settings.exists() ? Files.readAllBytes(settings.toPath()) : null;
        try {
            run("set-default-system", "site1", "-systemsdir", systems.getPath());

            // The selected system is stored as the absolute path of the system's folder, not as
            // its name.
            assertEquals(new File(systems, "site1").getAbsolutePath(), CoreSettingsManager.getSelectedSystem());
        } finally {
            if (before == null) settings.delete();
            else Files.write(settings.toPath(), before);
        }
    }

    @Test
    void setDefaultSystemRefusesWhatIsNotASystem() {
        // A folder without db.properties exists but is not a valid system, which gives a different
        // message from a system that does not exist.
        new File(systems, "notasystem").mkdirs();   // no db.properties
        CJException e = assertThrows(CJException.class, () -> run(
                "set-default-system", "-system", "notasystem", "-systemsdir", systems.getPath()));
        assertTrue(e.getMessage().startsWith("System name provided does not appear to be a valid system"), e.getMessage());
        e = assertThrows(CJException.class, () -> run(
                "set-default-system", "-system", "missing", "-systemsdir", systems.getPath()));
        assertTrue(e.getMessage().startsWith("System name provided as the default system does not exist"), e.getMessage());
    }

    @Test
    void compareSystemStatsNumbersEachDifferenceBetweenExportAndImport() throws Exception {
        File dir = new File(systems, "migrated");
        dir.mkdirs();
        // create-system-stats runs the product check itself (which resets the product directories
        // to the working directory's), so the two stats files are written here
        Files.writeString(new File(dir, "exported-2024-01-05.json").toPath(),
                "{\"system\":{\"system-name\":\"a\",\"nodes\":10},\"trends\":{\"total-trend-sources\":\"3\"},\"addons\":{\"total\":0}}");
        Files.writeString(new File(dir, "imported-2024-01-05.json").toPath(),
                "{\"system\":{\"system-name\":\"b\",\"nodes\":9},\"trends\":{},\"addons\":{\"total\":0}}");

        String out = run("compare-system-stats", "-system", "migrated", "-systemsdir", systems.getPath());

        assertTrue(out.contains("Stat files ->  Export: exported-2024-01-05.json  Import: imported-2024-01-05.json"), out);
        // Two differences are expected: nodes is 10 against 9, and the trend count is absent from
        // the import. system-name also differs, but the last assertion checks that it is never
        // reported.
        assertTrue(out.contains("1: system/nodes exported value of 10"), out);
        assertTrue(out.contains("2: Warning: trends/total-trend-sources is not found in import stats file."), out);
        assertTrue(out.contains("Total number of differences: 2"), out);
        assertFalse(out.contains("system-name"), out);
    }

    @Test
    void compareSystemStatsWarnsWhenAFileIsMissing() throws Exception {
        new File(systems, "bare").mkdirs();
        String out = run("compare-system-stats", "-system", "bare", "-systemsdir", systems.getPath());
        // An empty system folder has neither stats file, and the command reports both as absent
        // instead of failing.
        assertTrue(out.contains("export file: No export stat file present   import file: No import stat file present"), out);
    }

    @Test
    void createEmptySystemStopsAtTheProductCheck() {
        CJException e = assertThrows(CJException.class, () -> run(
                "create-empty-system", "-name", "site2", "-dispname", "Site 2", "-adminpw", "pw", "-dbhost", "127.0.0.1",
                "-dbport", "1527", "-roleuser", "u", "-rolepw", "p", "-systemsdir", systems.getPath(), "-dbtype", DockerAutoMigrate.derbyDbType));
        // The command is refused at the product check, so it throws and no site2 folder is made.
        assertTrue(e.getMessage().startsWith("Unable to create a new system [ site2]"), e.getMessage());
        assertFalse(new File(systems, "site2").exists());
    }

    @Test
    void setNoConnectReportsASystemItCannotOpen() {
        CJException e = assertThrows(CJException.class, () -> run(
                "set-noconnect", "-system", "missing", "-systemsdir", systems.getPath()));
        // A missing system cannot be opened, and the command reports that as a CJException.
        assertTrue(e.getMessage().startsWith("Unable to site networks for system ["), e.getMessage());
    }
}
