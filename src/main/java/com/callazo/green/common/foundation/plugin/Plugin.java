package com.callazo.green.common.foundation.plugin;

/**
 * A plugin: a class in a plugin jar, made with its no-argument constructor, that a host
 * application starts and stops.
 */
public interface Plugin
{
    /**
     * @return the plugin's name, as shown to the user
     */
    public String getName();

    /**
     * Starts the plugin in the host.
     *
     * @throws PluginException if the plugin cannot run in this host
     */
    public void initialize(PluginHost host) throws PluginException;

    /**
     * Stops the plugin; called when the host shuts down or the plugin is unloaded.
     */
    public void shutdown();
}
