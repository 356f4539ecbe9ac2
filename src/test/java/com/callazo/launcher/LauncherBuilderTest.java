/*
 * Tests the launcher configuration path: a launch file written to a temp folder is parsed by
 * LauncherBuilder, its prefixed settings are read into a Configuration, changed, saved under the
 * program-data folder named by the cjprogramdata.dir system property, and read back when a
 * Launcher is created and its child command line assembled. The other tests cover class-path alias
 * expansion and which VM options reach the command line.
 */
package com.callazo.launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherBuilderTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // The property is JVM-wide, so it is cleared after each test to keep it from reaching
        // other tests.
        System.clearProperty("cjprogramdata.dir");
    }

    private LauncherBuilder builder(String launchFile) throws Exception {
        // Set before the builder is made, since the saved configuration goes under this folder.
        System.setProperty("cjprogramdata.dir", dir.resolve("programdata").toString());
        Path file = dir.resolve("server.launch");
        Files.write(file, launchFile.getBytes(StandardCharsets.ISO_8859_1));
        return new LauncherBuilder(file.toFile());
    }

    @Test
    void jvmSettingsAreSavedAndGoOnTheChildCommandLine() throws Exception {
        LauncherBuilder builder = builder("cjgreen.app.class=a.Main\ncjgreen.app.cp=lib/a.jar\n"
                + "cjgreen.app.config.configFileName=app.config\n"
                + "cjgreen.app.config.maxmemory=-Xmx512m\n"
                + "cjgreen.app.config.remoteDebug=-agentlib:jdwp=transport=dt_socket\n"
                + "cjgreen.app.config.remoteDebug.enabled=false\n");
        Configuration configuration = builder.loadConfiguration("cjgreen.app.");
        ConfigurationDecorator decorator = new ConfigurationDecorator(configuration);
        // 512 comes from the launch file's -Xmx512m.
        assertEquals(512, decorator.getMaxMemory());
        assertFalse(configuration.isEnabled("remoteDebug"));

        decorator.setMaxMemory(2048);
        configuration.setEnabled("remoteDebug", true);
        builder.saveConfiguration(configuration);
        // The file name comes from the configFileName entry, placed under programdata/binconfig.
        assertTrue(new File(dir.toFile(), "programdata/binconfig/app.config").isFile());

        Launcher launcher = builder.createLauncher("cjgreen.app.");
        // 2048 rather than the launch file's 512 shows createLauncher reads the saved
        // configuration.
        assertEquals(2048, new ConfigurationDecorator(launcher.getConfiguration()).getMaxMemory());
        List<String> cmd = launcher.assembleProcessArgs();
        assertTrue(cmd.contains("-Xmx2048m"), cmd.toString());
        assertTrue(cmd.contains("-agentlib:jdwp=transport=dt_socket"), cmd.toString());
        // The expected path is relative and holds no part of the temp folder.
        assertTrue(cmd.contains("-Dcjgreen.properties.file.path=bin/launchers/server.launch"), cmd.toString());
        assertEquals("a.Main", cmd.get(cmd.size() - 1));
    }

    @Test
    void classPathAliasesReplaceEntries() throws Exception {
        // The alias file beside the launch file maps lib to two jars; parsing lib;c.jar expands
        // lib in place, trims the spaces and drops the empty entry after the trailing semicolon,
        // giving a.jar, b.jar, c.jar.
        Files.write(dir.resolve("cp_alias"), "lib=a.jar; b.jar;\n".getBytes(StandardCharsets.ISO_8859_1));
        LauncherBuilder builder = builder("");
        assertEquals(List.of("a.jar", "b.jar", "c.jar"), builder.parseClassPaths("lib;c.jar"));
    }

    @Test
    void blankOrDisabledOptionsStayOffTheCommandLine() {
        Configuration configuration = new Configuration("p.");
        // gcimpl is enabled but blank and profiler has a value but is disabled, so neither
        // appears; only the value set for extra does.
        configuration.add("gcimpl", "", true);
        configuration.add("profiler", "-agentpath:x", false);
        configuration.setValue("extra", "-Dx=1");
        assertEquals(List.of("-Dx=1"), configuration.getEnabledVMArgs());
    }
}
