package com.callazo.green.common.ui;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;

/**
 * Marks a command line tool (a class with a main method) that the launcher may run again, for
 * example after it asked for a restart to finish its work.
 */
public interface RestartableTool
{
    /**
     * Run first by the tool's main: when an applied update left the restart marker
     * (restart_after_update.txt in the base directory), the marker is removed and the JVM exits
     * with 102 so the launcher starts the tool again on the updated files.
     */
    default void checkForRestart()
    {
        // The marker's name and the exit code 102 must match what the updater writes and what the
        // launcher looks for.
        File restartFile = new File(CJProductDirectories.getBaseDir(), "restart_after_update.txt");
        if (restartFile.exists())
        {
            // The marker is removed before exiting, so the restarted tool runs normally instead of
            // exiting again.
            restartFile.delete();
            System.exit(102);
        }
    }
}
