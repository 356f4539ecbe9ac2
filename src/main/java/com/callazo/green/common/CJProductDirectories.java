/*
 * Keeps one shared CJDirectory that every path getter reads on each call, so changing it through
 * init takes effect for later calls. Until init is called, or after init(null), the first read
 * creates a StandardCJDirectory and keeps it. That default is created at most once, because the
 * read uses double-checked locking on the volatile field.
 */
package com.callazo.green.common;

import java.io.File;

/**
 * Static access to the directories of the running installation. {@link CJProduct#init} sets
 * them; before that the standard layout under the working directory is used.
 */
public class CJProductDirectories
{
    /**
     * Volatile so that a value set by init, or a default created by another thread, is seen fully
     * built by every reader.
     */
    private static volatile CJDirectory directories;

    private CJProductDirectories()
    {
    }

    /** Sets the directories in use; null goes back to the standard layout under the working directory. */
    public static void init(CJDirectory dirs)
    {
        directories = dirs;
    }

    public static CJDirectory getDirectories()
    {
        // Reads the field once into a local, so a concurrent init(null) between the check and the
        // return cannot make this return null.
        CJDirectory d = directories;
        if (d == null)
        {
            synchronized (CJProductDirectories.class)
            {
                // Checked again under the lock, because another thread may have created the
                // default while this one waited for the lock.
                if (directories == null)
                    directories = new StandardCJDirectory();
                d = directories;
            }
        }
        return d;
    }

    /**
     * Each getter reads the current directories afresh and never caches a File of its own.
     */
    public static File getBaseDir() { return getDirectories().getBaseDir(); }

    public static File getBinDir() { return getDirectories().getBinDir(); }

    public static File getResourcesDir() { return getDirectories().getResourcesDir(); }

    public static File getXmlfilesDir() { return getDirectories().getXmlfilesDir(); }

    public static File getPropertiesDir() { return getDirectories().getPropertiesDir(); }

    public static File getLangpacksDir() { return getDirectories().getLangpacksDir(); }

    public static File getFactoryApplicationsDir() { return getDirectories().getFactoryApplicationsDir(); }

    public static File getWebrootDir() { return getDirectories().getWebrootDir(); }

    public static File getProgramDataDir() { return getDirectories().getProgramDataDir(); }

    public static File getProgramPropertiesDir() { return getDirectories().getProgramPropertiesDir(); }

    public static File getProgramResourcesDir() { return getDirectories().getProgramResourcesDir(); }

    public static File getSystemsDir() { return getDirectories().getSystemsDir(); }

    public static File getLogsDir() { return getDirectories().getLogsDir(); }

    public static File getDiagDir() { return getDirectories().getDiagDir(); }

    public static File getAddonsDir() { return getDirectories().getAddonsDir(); }
}
