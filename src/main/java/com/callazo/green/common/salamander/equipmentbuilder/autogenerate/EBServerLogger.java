/*
 * Writes timestamped lines to the "equipmentbuilder" log file, or to standard output when it
 * cannot. The constructor opens the log once; logMessage prefixes the current date, writes and
 * flushes, and after the first write failure drops the logger so that line and all later ones go
 * to standard output.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.FileLogger;

import java.io.IOException;
import java.util.Date;

/**
 * Log of the equipment builder server ("equipmentbuilder" log file; standard output when the log
 * cannot be written).
 */
public class EBServerLogger
{
    public static final String LOG_NAME = "equipmentbuilder";

    private FileLogger logger;

    public EBServerLogger()
    {
        try
        {
            logger = FileLogger.getLogger(LOG_NAME);
        }
        catch (IOException | RuntimeException e)
        {
            logger = null;
        }
    }

    /**
     * Synchronized so lines from concurrent callers do not interleave and all of them see the
     * logger dropped.
     */
    public synchronized void logMessage(String message)
    {
        String line = new Date() + " " + message;
        if (logger != null)
        {
            try
            {
                logger.println(line);
                logger.flush();
                return;
            }
            catch (IOException e)
            {
                logger = null;
            }
        }
        System.out.println(line);
    }
}
