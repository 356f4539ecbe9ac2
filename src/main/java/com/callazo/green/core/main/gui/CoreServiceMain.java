package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;

/**
 * Server entry point. If a restart marker file is present it is deleted and the
 * process exits with the restart exit code; otherwise the server is launched
 * with a window on Windows and headless elsewhere.
 */
public class CoreServiceMain
{
    public static void main(String[] args)
    {
        // The marker file is consumed before the exit, so the next launch starts the server
        // normally instead of exiting again.
        File restartFile = new File(CJProductDirectories.getBaseDir(), "restart_after_update.txt");
        if (restartFile.exists())
        {
            restartFile.delete();
            // Exit status 102 is the restart code described above; the server is not started in
            // this run.
            System.exit(102);
        }
        if (CJProduct.isOsWindows())
        {
            CoreWindow.main(args);
        } else
        {
            CoreHeadless.main(args);
        }
    }
}
