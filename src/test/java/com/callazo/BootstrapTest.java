/*
 * Exercises Bootstrap through a launch file written to a temp directory and named by the
 * PROP_LOCATION system property. The file lists modes under cjgreen.modes and gives each a class
 * and class path. The nested mode classes record their runs in the shared static list or in a
 * marker file, so each test checks how often and in which order Bootstrap ran them. The list and
 * the property are reset after every test so one test's state cannot leak into the next.
 */
package com.callazo;

import com.callazo.launcher.LaunchException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootstrapTest {
    /**
     * Static so the mode targets, which Bootstrap calls without any test instance, can record into
     * it.
     */
    static final List<String> calls = new ArrayList<>();

    @TempDir
    Path dir;

    /** In-process mode target: asks for one restart, then is done. */
    public static class UpdatingMode {
        public static boolean executeMain(String[] args) {
            calls.add("update " + String.join(" ", args));
            // True only on the first call, when the list has one entry, so Bootstrap restarts once
            // and the second call lets the run go on.
            return calls.size() == 1;
        }
    }

    /** In-process mode target with a plain main. */
    public static class PlainMode {
        public static void main(String[] args) {
            calls.add("plain");
        }
    }

    /** Child JVM target: exits 90 (applied update) once, then 0. */
    public static class ChildMode {
        public static void main(String[] args) throws IOException {
            File marker = new File(args[0]);
            Files.write(marker.toPath(), "ran\n".getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            // The marker file counts runs: the first run sees one line and exits with
            // EXIT_APPLIED_UPDATE, the second sees two lines and exits 0.
            System.exit(Files.readAllLines(marker.toPath()).size() == 1 ? Bootstrap.EXIT_APPLIED_UPDATE : 0);
        }
    }

    @AfterEach
    void clear() {
        System.clearProperty(Bootstrap.PROP_LOCATION);
        calls.clear();
    }

    private void boot(String launchFile, String... args) throws Exception {
        Path file = dir.resolve("test.launch");
        Files.write(file, launchFile.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(Bootstrap.PROP_LOCATION, file.toString());
        new Bootstrap().boot(args);
    }

    private static String testClassPath() {
        // Rewrites the test class path with ';' separators and forward slashes for the cp entries
        // of the launch file.
        return System.getProperty("java.class.path").replace(File.pathSeparator, ";").replace("\\", "/");
    }

    @Test
    void modesRunInOrderAndAllRestartWhenOneReturnsTrue() throws Exception {
        boot("cjgreen.modes=first,second\n"
                + "cjgreen.first.class=" + UpdatingMode.class.getName() + "\n"
                + "cjgreen.first.cp=" + testClassPath() + "\n"
                + "cjgreen.second.class=" + PlainMode.class.getName() + "\n"
                + "cjgreen.second.cp=" + testClassPath() + "\n", "-x");
        // The first mode's true return restarts at once, before the second mode runs; on the rerun
        // it returns false, so the second mode then runs once.
        assertEquals(List.of("update -x", "update -x", "plain"), calls);
    }

    @Test
    void childJvmExitingWith90RestartsTheModes() throws Exception {
        Path marker = dir.resolve("marker.txt");
        boot("cjgreen.modes=child\n"
                + "cjgreen.child.class=" + ChildMode.class.getName() + "\n"
                + "cjgreen.child.cp=" + testClassPath() + "\n"
                + "cjgreen.child.new_process=true\n", marker.toString());
        // Two lines mean the child JVM ran twice: exit 90 made Bootstrap start the modes again,
        // and exit 0 ended the run.
        assertEquals(2, Files.readAllLines(marker).size());
    }

    @Test
    void missingPropertiesFileIsReported() {
        // No launch file location is set here, because clear removed the property after the
        // previous test, and the message must name that property.
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> new Bootstrap().boot(new String[0]));
        assertTrue(e.getMessage().contains(Bootstrap.PROP_LOCATION));
    }

    @Test
    void modeWithoutMainClassOrClassPathIsRefused() {
        LaunchException noClass = assertThrows(LaunchException.class,
                () -> boot("cjgreen.modes=a\ncjgreen.a.cp=lib\n"));
        assertTrue(noClass.getMessage().startsWith("No main class"));
        LaunchException noPath = assertThrows(LaunchException.class,
                () -> boot("cjgreen.modes=a\ncjgreen.a.class=" + PlainMode.class.getName() + "\n"));
        assertTrue(noPath.getMessage().startsWith("No classpath"));
    }
}
