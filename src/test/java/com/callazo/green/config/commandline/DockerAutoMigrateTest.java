/*
 * Covers the admin command line in two ways. One test starts a child JVM that enters through main
 * and must stop at the licence check with exit status 101. The others call each command's
 * CommandEntry in-process with System.out captured, checking option parsing and usage output, the
 * cloud-only guard, and argument errors thrown by handlers. They also check the bundle commands,
 * which zip a system with its program data and extract one component into a volume. After each
 * test the product directories go back to the working directory.
 */
package com.callazo.green.config.commandline;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.config.commandline.commanddefs.ImportSystemState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The admin command line: main stops at the product (licence) check; behind it, each command is
 * run as runMain joins it, through a CommandEntry of its options and its handler.
 */
class DockerAutoMigrateTest {

    /**
     * Some tests point the product directories at a temporary installation, and resetting after
     * each test keeps that from leaking into the next.
     */
    @AfterEach
    void backToTheWorkingDirectory() {
        CJProductDirectories.init(null);
    }

    /** Runs one command line as runMain does after its product check, and returns what it printed. */
    private static String run(String... args) throws Exception {
        // Looks up the command by its lower-cased first argument in the table that
        // WebserverCommandsTest builds.
        CommandEntry entry = WebserverCommandsTest.commandTable().get(args[0].toLowerCase());
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            entry.processCommand(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void mainStopsAtTheProductCheckBeforeAnyCommandAndExits101(@TempDir File cwd) throws Exception {
        // The child's class path is this JVM's class path plus each URL of the URL class loaders
        // up the parent chain, kept unique in first-seen order.
        Set<String> cp = new LinkedHashSet<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(p);
        for (ClassLoader l = DockerAutoMigrate.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) cp.add(new File(u.toURI()).getAbsolutePath());
            }
        }
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", String.join(File.pathSeparator, cp),
                DockerAutoMigrate.class.getName(), "help"));
        // The child runs in an empty temporary folder, with stderr merged into stdout.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // 101 is the status the product check ends with, and the usage text of help must not
        // appear because no command ran.
        assertEquals(101, p.exitValue(), out);
        assertFalse(out.contains("usage:"), out);
    }

    @Test
    void aBadOptionPrintsTheUsageAndRunsNothing() throws Exception {
        // create-empty-system would otherwise reach the database
        String out = run("create-empty-system", "-name", "s1");
        // Parsing fails on the missing options, so the command prints the error and its usage,
        // which lists -adminpw.
        assertTrue(out.contains("Missing required option"), out);
        assertTrue(out.contains("usage: create-empty-system"), out);
        assertTrue(out.contains("-adminpw"), out);

        // An unknown option is refused before the handler runs, so nothing about setting the port
        // is printed.
        out = run("set-http-port", "-bogus", "1");
        assertTrue(out.contains("Unrecognized option: -bogus"), out);
        assertFalse(out.contains("Setting HTTP port"), out);
    }

    @Test
    void aCloudOnlyCommandDoesNothingOutsideTheCloud() throws Exception {
        // Skipped where the product or environment is cloud, because this test covers the case
        // outside the cloud.
        Assumptions.assumeFalse(CJProduct.isCloudEnvironment() || CJProduct.isCloudProduct());
        String out = run("set-admin-password", "-system", "no_such_system", "-adminpw", "pw");
        // Outside the cloud the command returns without printing anything at all.
        assertEquals("", out);
    }

    @Test
    void handlerArgumentErrorsAreThrownForRunMainToReport(@TempDir File systems) throws Exception {
        CJException e = assertThrows(CJException.class, () -> run(
                "set-http-port", "eighty"));
        // A port that is not a number is refused with a CJException carrying this exact message.
        assertEquals("Invalid port number specified", e.getMessage());

        // checked before the web server settings are read
        assertThrows(IllegalArgumentException.class, () -> run("set-webserver-options", "-sslmode", "ON"));
        // checked before the product check and the system
        e = assertThrows(CJException.class, () -> run("get-sso-config", "-json"));
        assertEquals("A system name must be provided.", e.getMessage());
        // the system bundle commands check their systems and bundle before migrating anything
        e = assertThrows(CJException.class, () -> run("export-system-state", "-bundle", new File(systems, "b.zip").getPath(),
                "-source", "site1", "-dest", "tmp1", "-systemsdir", systems.getPath()));
        assertEquals("The source system for auto migration does not exist.", e.getMessage());
        // Caught as a plain Exception because only the message of the missing-bundle error is
        // checked, not its type.
        Exception missing = assertThrows(Exception.class, () -> run("import-system-state", "-bundle", new File(systems, "b.zip").getPath(),
                "-source", "tmp1", "-dest", "site1", "-roleuser", "u", "-rolepw", "p", "-dbhost", "127.0.0.1", "-dbport", "5432",
                "-systemsdir", systems.getPath()));
        assertTrue(missing.getMessage().contains("Archive bundle does not exist!"), missing.getMessage());
    }

    @Test
    void setMemoryOptsEndsInItsNotLocatedMessage() {
        // Skipped when bin/launchers exists under the working directory, since the not-located
        // message is the case under test.
        Assumptions.assumeFalse(new File("bin/launchers").exists());
        CJException e = assertThrows(CJException.class, () -> run(
                "set-memory-opts", "-maxmemory", "2048"));
        assertTrue(e.getMessage().contains("was not located"), e.getMessage());
    }

    @Test
    void bundleSystemStateZipsTheSystemAndImportExtractsItsProgramData(@TempDir File base) throws Exception {
        // Points the product directories at the temporary base, so the command finds the etc and
        // programdata folders written below.
        CJProductDirectories.init(new StandardCJDirectory(base));
        File systems = new File(base, "systems");
        write(new File(systems, "site1/db.properties"), "db.type=turnkey\n");
        write(new File(base, "etc/cvu/cvu.txt"), "cvu\n");
        write(new File(base, "programdata/properties/settings.properties"), "a=1\n");
        // A file under programdata/systems, which the later assertions expect to be absent from
        // the extracted volume.
        write(new File(base, "programdata/systems/other/x.txt"), "skipped\n");
        File bundle = new File(base, "out/bundle.zip");
        bundle.getParentFile().mkdirs();

        String out = run("bundle-system-state", "-bundle", bundle.getPath(), "-derbysystem", "site1", "-systemsdir", systems.getPath());
        assertTrue(out.contains("Bundling ["), out);

        try (ZipFile zip = new ZipFile(bundle)) {
            Set<String> names = new LinkedHashSet<>();
            // Only the last path element of each entry is compared, so the three component zips
            // are found at any depth in the bundle.
            zip.stream().forEach(en -> names.add(new File(en.getName()).getName()));
            assertTrue(names.containsAll(List.of("system.zip", "etccvu.zip", "programdata.zip")), names.toString());
        }

        File volume = new File(base, "volume/programdata");
        volume.mkdirs();
        // A stale file already in the volume, which the assertions below expect extraction to
        // remove.
        write(new File(volume, "stale.txt"), "old\n");
        // The progress emitter for the import, which should receive exactly one event announcing
        // the programdata component.
        EventEmitter emitter = EventEmitter.getEventEmitter("/bas/migrate/import/progress", false);
        new ImportSystemState().extractBundleComponentFiles(bundle, volume, "programdata", true, null, emitter);

        assertEquals("a=1\n", Files.readString(new File(volume, "properties/settings.properties").toPath()));
        assertFalse(new File(volume, "systems").exists());
        assertFalse(new File(volume, "stale.txt").exists());
        assertEquals(1, emitter.getEmittedEvents().size());
        assertTrue(emitter.getEmittedEvents().get(0).message.startsWith("Extracting bundle component [programdata]"));
    }

    @Test
    void importRefusesAnExistingSourceSystemAndLeavesItInPlace(@TempDir File base) throws Exception {
        File systems = new File(base, "systems");
        write(new File(systems, "site1/db.properties"), "db.type=turnkey\n");
        File bundle = new File(base, "bundle.zip");
        // An empty bundle file is enough, since the existing source system is refused before the
        // bundle is read.
        write(bundle, "");

        Exception e = assertThrows(Exception.class, () -> run("import-system-state", "-bundle", bundle.getPath(),
                "-source", "site1", "-dest", "site2", "-roleuser", "u", "-rolepw", "p", "-dbhost", "127.0.0.1", "-dbport", "5432",
                "-systemsdir", systems.getPath()));
        assertTrue(e.getMessage().contains("should not exist, but does"), e.getMessage());
        // The refused import leaves the source system's db.properties unchanged.
        assertEquals("db.type=turnkey\n", Files.readString(new File(systems, "site1/db.properties").toPath()));
    }

    private static void write(File f, String text) throws IOException {
        // Creates any missing parent folders so that nested paths can be written in one call.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
