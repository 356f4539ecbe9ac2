package com.callazo.green.common.foundation.plugin;

import java.io.File;
import java.util.jar.JarFile;

/**
 * A plugin made from a jar, with the jar it came from.
 */
public class PluginInfo
{
    private final Plugin plugin;
    private final File file;
    /**
     * Kept as the loader opened it; this class never closes it.
     */
    private final JarFile jarFile;

    public PluginInfo(Plugin plugin, File file, JarFile jarFile)
    {
        this.plugin = plugin;
        this.file = file;
        this.jarFile = jarFile;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    /**
     * @return the jar file on disk
     */
    public File getFile()
    {
        return file;
    }

    /**
     * @return the jar as it was opened when the plugin was loaded; it may be closed since
     */
    public JarFile getJarFile()
    {
        return jarFile;
    }

    public String toString()
    {
        // Needs both the plugin and the file to be non-null.
        return plugin.getName() + " (" + file.getName() + ")";
    }
}
