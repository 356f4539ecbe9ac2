package com.callazo.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * An in-process launch (new_process=false): the launched main runs through the launcher's class
 * loader, which threads it started keep using after main returns.
 */
class LauncherTest {
    @TempDir
    Path dir;

    /** The launched main: returns at once, as a main that leaves its work to other threads. */
    public static void main(String[] args) {
    }

    @Test
    void classPathStaysReadableAfterMainReturns() throws Exception {
        Files.writeString(dir.resolve("marker.txt"), "x");
        Launcher launcher = new Launcher();
        launcher.setLaunchNewProcess(false);
        launcher.setMainClass(LauncherTest.class.getName());
        launcher.setClassPath(List.of(dir.toString()));
        // The in-process launch leaves the launcher's class loader as the context loader, so the
        // previous one is restored in finally.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // main returns at once, and the call answers false for this run.
            assertFalse(launcher.launchAndWait());
            // The context loader still resolves the class path after main has returned, as threads
            // that main started would need.
            assertNotNull(Thread.currentThread().getContextClassLoader().getResource("marker.txt"));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
