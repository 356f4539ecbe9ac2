package com.callazo.green.common.foundation.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the plugins of an application from plugin jars, hands each the application's plugin host,
 * and shuts them down. Which classes are plugins of the application is decided by the loader
 * interaction.
 */
public class PluginLord
{
    private final PluginHost pluginHost;
    private final PluginLoader pluginLoader;
    /**
     * Kept in load order; loadPlugins adds a plugin class at most once.
     */
    private final List<PluginInfo> plugins = new ArrayList<PluginInfo>();

    public PluginLord(PluginHost pluginHost, PluginLoader.PluginLoaderInteraction interaction)
    {
        this.pluginHost = pluginHost;
        this.pluginLoader = new PluginLoader(interaction);
    }

    public PluginHost getPluginHost()
    {
        return pluginHost;
    }

    /**
     * @return the plugins loaded, in load order
     */
    public List<PluginInfo> getPlugins()
    {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * Loads and initializes every plugin of the jar that is not loaded yet.
     *
     * @return the plugins added
     * @throws PluginException when a plugin cannot be loaded or refuses to start
     */
    public List<PluginInfo> loadPlugins(File jarFile) throws PluginException
    {
        List<PluginInfo> added = new ArrayList<PluginInfo>();
        for (PluginInfo info : pluginLoader.getAllPluginsFromJar(jarFile))
        {
            // Plugins are matched by class name, so a class already loaded from any jar is skipped
            // rather than started twice.
            if (isLoaded(info.getPlugin().getClass().getName()))
                continue;
            // If initialize throws, this plugin is not added and the rest of the jar is not tried;
            // plugins added before it stay loaded.
            info.getPlugin().initialize(pluginHost);
            plugins.add(info);
            added.add(info);
        }
        return added;
    }

    private boolean isLoaded(String className)
    {
        for (PluginInfo info : plugins)
            if (info.getPlugin().getClass().getName().equals(className))
                return true;
        return false;
    }

    /**
     * @return the jar files the loaded plugins came from, each once
     */
    public List<File> getPluginFiles()
    {
        List<File> files = new ArrayList<File>();
        for (PluginInfo info : plugins)
            if (info.getFile() != null && !files.contains(info.getFile()))
                files.add(info.getFile());
        return files;
    }

    /**
     * Shuts the plugins of the jar down and forgets them.
     */
    public void unloadPlugins(File jarFile)
    {
        // Iterates over a copy because matching entries are removed from the list.
        for (PluginInfo info : new ArrayList<PluginInfo>(plugins))
        {
            // Jars match by File.equals, that is by path, so the same jar under another path does
            // not match.
            if (jarFile.equals(info.getFile()))
            {
                info.getPlugin().shutdown();
                plugins.remove(info);
            }
        }
    }

    /**
     * Shuts every plugin down.
     */
    public void shutdown()
    {
        // Plugins are shut down in load order before the list is emptied.
        for (PluginInfo info : plugins)
            info.getPlugin().shutdown();
        plugins.clear();
    }
}
