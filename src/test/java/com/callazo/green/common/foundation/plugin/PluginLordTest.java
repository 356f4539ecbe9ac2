/*
 * Builds real plug-in jars while the test runs and hands them to PluginLord. Before each test,
 * CJProductDirectories is pointed at a folder under the temporary directory, and the earlier
 * setting is put back afterwards, because that setting is static and shared. pluginJar compiles
 * one Plugin class and packs it into a jar with the given manifest. A single test walks one jar
 * through load, repeated load and unload, then tries a jar with an absent dependency.
 */
package com.callazo.green.common.foundation.plugin;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A plug-in jar is loaded by the PluginLord: its Plugin class is found, made and started in the
 * host, loaded once, and shut down when its jar is unloaded. A jar whose manifest names a
 * dependency jar that is not there loads nothing.
 */
class PluginLordTest
{
    @TempDir
    Path dir;
    /**
     * This is the directory setting in force before the test, restored after it so that other
     * tests see the same folders.
     */
    private CJDirectory previous;

    @BeforeEach
    void directories()
    {
        previous = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(dir.resolve("base").toFile()));
    }

    @AfterEach
    void restore()
    {
        CJProductDirectories.init(previous);
    }

    /** Compiles a plugin that names itself after its host once started, and jars it. */
    private File pluginJar(String name, Manifest manifest) throws Exception
    {
        Path src = dir.resolve(name + "/src/h7/GreetingPlugin.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package h7;\n"
                + "import com.callazo.green.common.foundation.plugin.*;\n"
                + "public class GreetingPlugin implements Plugin {\n"
                + "    private String name = \"greeting\";\n"
                + "    public String getName() { return name; }\n"
                + "    public void initialize(PluginHost host) { name = \"greeting in \" + host.getName(); }\n"
                + "    public void shutdown() { name = \"greeting stopped\"; }\n"
                + "}\n");
        Path classes = Files.createDirectories(dir.resolve(name + "/classes"));
        // The source is compiled against the location Plugin was loaded from, which gives it the
        // plug-in interfaces. run returns 0 only on success, so a compile failure stops the test
        // here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", new File(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), "-d", classes.toString(), src.toString()));
        File jar = dir.resolve(name + ".jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest))
        {
            out.putNextEntry(new JarEntry("h7/GreetingPlugin.class"));
            Files.copy(classes.resolve("h7/GreetingPlugin.class"), (OutputStream) out);
            out.closeEntry();
        }
        return jar;
    }

    /**
     * Takes arguments in name, value pairs: manifest("a", "1") sets a to 1. It needs an even
     * count.
     */
    private static Manifest manifest(String... attributes)
    {
        Manifest manifest = new Manifest();
        // Java's manifest writer writes the other main attributes only when a version is present,
        // so the version is set first.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (int i = 0; i < attributes.length; i += 2)
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        return manifest;
    }

    @Test
    void pluginJarIsLoadedStartedAndUnloaded() throws Exception
    {
        File jar = pluginJar("greeting", manifest());
        // The host names itself "site tool". The filter accepts names starting with "h7.", the
        // package of the compiled class.
        PluginLord lord = new PluginLord(() -> "site tool", plugin -> plugin.getName().startsWith("h7."));

        List<PluginInfo> loaded = lord.loadPlugins(jar);
        assertEquals(1, loaded.size());
        Plugin plugin = loaded.get(0).getPlugin();
        // The name shows that initialize ran with this host, because the plugin builds its name
        // from the host's name.
        assertEquals("greeting in site tool", plugin.getName());
        // A different class loader shows the class came from the jar and not from the test's class
        // path.
        assertNotSame(getClass().getClassLoader(), plugin.getClass().getClassLoader());
        assertTrue(lord.loadPlugins(jar).isEmpty());
        assertEquals(List.of(jar), lord.getPluginFiles());

        lord.unloadPlugins(jar);
        // The plugin object was kept from before the unload, so its changed name proves that
        // shutdown was called.
        assertEquals("greeting stopped", plugin.getName());
        assertTrue(lord.getPlugins().isEmpty());

        // The manifest names one dependency jar, absent.jar, which is never created. Loading must
        // therefore fail with the dependency error and leave no plugin registered.
        File needsMissing = pluginJar("needy", manifest("dependancy-count", "1", "dependancy-1", "absent.jar"));
        PluginException refused = assertThrows(PluginException.class, () -> lord.loadPlugins(needsMissing));
        assertEquals(PluginLoader.DEPENDANCY_JAR_NOT_FOUND, refused.getErrorCode());
        assertTrue(lord.getPlugins().isEmpty());
    }
}
