package com.callazo.green.builder.userinterface.graphical.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.callazo.green.common.foundation.plugin.PluginHost;
import com.callazo.green.common.foundation.plugin.PluginLoader;
import com.callazo.green.common.foundation.plugin.PluginLord;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A view builder plug-in file (a jar holding a ViewBuilderPlugin, a Plugin through the interfaces
 * it extends) is loaded by the plug-in lord as ViewBuilderPluginLord sets it up, and the plug-in is
 * started with the view builder's host and stopped again. ViewBuilderPluginLord itself needs the
 * tool's main frame, so a display; it was tried by hand.
 */
class ViewBuilderPluginTest
{
    /**
     * The lord defines the class from the jar; the static field is shared with this test only if
     * that class resolves to the one loaded here, otherwise the assertSame below fails.
     */
    public static class SamplePlugin implements ViewBuilderPlugin
    {
        static PluginHost host;

        public String getName() { return "Sample"; }
        public void initialize(PluginHost pluginHost) { host = pluginHost; }
        public void shutdown() { host = null; }
    }

    @Test
    void pluginFileIsLoaded(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("sample.viewbuilder-plugin").toFile();
        // The entry is the binary class name as a path, nested-class dollar sign included, so a
        // loader over the jar finds it.
        String entry = SamplePlugin.class.getName().replace('.', '/') + ".class";
        // The compiled class is copied from the test classpath; a null resource would make
        // transferTo throw.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file.toPath()));
             InputStream in = SamplePlugin.class.getResourceAsStream("/" + entry))
        {
            jar.putNextEntry(new ZipEntry(entry));
            in.transferTo(jar);
        }
        ViewBuilderPluginHost host = new ViewBuilderPluginHost(null, null, null, null, null, null);
        // Only classes implementing ViewBuilderPlugin are taken as plug-ins.
        PluginLord lord = new PluginLord(host, c -> PluginLoader.implementsInterface(c, ViewBuilderPlugin.class));

        lord.loadPlugins(file);

        assertEquals("Sample", lord.getPlugins().get(0).getPlugin().getName());
        assertSame(host, SamplePlugin.host);
        assertEquals(List.of(file), lord.getPluginFiles());
        // Shutting the lord down calls the plug-in's shutdown, which clears the static host.
        lord.shutdown();
        assertNull(SamplePlugin.host);
    }
}
