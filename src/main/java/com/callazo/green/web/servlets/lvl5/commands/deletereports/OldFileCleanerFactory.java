/*
 * Builds OldFileCleaner instances from the current time, giving DeleteReportCache a replaceable
 * source of cleaners.
 */
package com.callazo.green.web.servlets.lvl5.commands.deletereports;

import java.io.File;

public class OldFileCleanerFactory
{
    public OldFileCleaner create(int daysToKeep, File directoryToClean, String extensionOfFilesToDeleteWithoutDot)
    {
        return new OldFileCleaner(daysToKeep, directoryToClean, extensionOfFilesToDeleteWithoutDot);
    }
}
