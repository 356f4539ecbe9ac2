package com.callazo.installer;

import com.install4j.api.context.Context;

/**
 * Whether the installer runs in developer mode: a less interactive install into build-stamped
 * locations, switched on from the welcome screen.
 */
public class Mode
{
    /**
     * Installer variable that mirrors the mode, for conditions in the installer project.
     */
    public static final String DEVELOPER_MODE_VARIABLE = "developerMode";

    /**
     * volatile so that a value set on one thread is seen by reads on any other thread.
     */
    private static volatile boolean developerMode = false;

    private Mode()
    {
    }

    public static boolean isDeveloperMode()
    {
        return developerMode;
    }

    /**
     * Sets the static flag first, so it changes even when there is no context.
     */
    public static void setDeveloperMode(Context context, boolean enabled)
    {
        developerMode = enabled;
        // Without a context, the installer variable keeps its previous value.
        if (context != null)
            context.setVariable(DEVELOPER_MODE_VARIABLE, Boolean.valueOf(enabled));
    }
}
