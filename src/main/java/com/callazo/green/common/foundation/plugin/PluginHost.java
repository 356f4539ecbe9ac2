package com.callazo.green.common.foundation.plugin;

/**
 * The application that runs plugins, as plugins see it.
 */
public interface PluginHost
{
    /**
     * @return the host's name, so a plugin can tell which application it runs in
     */
    public String getName();
}
