package com.callazo.green.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps track of the desktop tools shown in this JVM (the logic and graphics builders can open
 * each other). A tool closed while another is still shown only hides; the last one exits.
 */
public class ApplicationResgistrar
{
    public enum Application
    {
        LOGICBUILDER,
        VIEWBUILDER
    }

    /**
     * A set, so registering twice keeps one entry and a single unregister removes the tool.
     */
    private static final Set<Application> shown = EnumSet.noneOf(Application.class);

    private ApplicationResgistrar()
    {
    }

    /** The tool is shown. */
    public static synchronized void register(Application application)
    {
        shown.add(application);
    }

    /** The tool is hidden. */
    public static synchronized void unregister(Application application)
    {
        shown.remove(application);
    }

    /** Whether closing the tool should end the program: no other tool is shown. */
    public static synchronized boolean shouldExit(Application application)
    {
        // The asking tool itself is skipped, so this returns true when the set is empty or holds
        // only that tool.
        for (Application other : shown)
        {
            if (other != application)
                return false;
        }
        return true;
    }
}
