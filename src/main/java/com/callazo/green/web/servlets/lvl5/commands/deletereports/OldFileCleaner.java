/*
 * Deletes the files in one directory that carry a given extension and were last modified before a
 * cutoff. The cutoff is the reference time minus daysToKeep days. It is fixed when the object is
 * built, so reusing an instance later keeps the same cutoff.
 */
package com.callazo.green.web.servlets.lvl5.commands.deletereports;

import com.callazo.green.core.ui.css.standards.FileExtensionFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class OldFileCleaner {

    /**
     * 86,400,000 milliseconds still fits in an int.
     */
    private static final int MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;

    private String extensionOfFilesToDeleteWithoutDot;
    private final long oldestDateInMilliseconds;

    private File directoryToClean;

    public OldFileCleaner(int daysToKeep, File directoryToClean, String extensionOfFilesToDeleteWithoutDot) {
        this(new Date(), daysToKeep, directoryToClean, extensionOfFilesToDeleteWithoutDot);
    }

    /**
     * Package-private, so a fixed date can be supplied to make the cutoff predictable.
     */
    OldFileCleaner(Date today, int daysToKeep, File directoryToClean, String extensionOfFilesToDeleteWithoutDot) {
        this.extensionOfFilesToDeleteWithoutDot = extensionOfFilesToDeleteWithoutDot;
        this.directoryToClean = directoryToClean;

        long todayInMilliseconds = today.getTime();
        // The long cast prevents int overflow; for example, 25 days gives 2,160,000,000 ms, which
        // exceeds Integer.MAX_VALUE.
        this.oldestDateInMilliseconds = todayInMilliseconds - (daysToKeep * (long) MILLISECONDS_IN_A_DAY);
    }

    public void deleteOldFiles() {
        List<File> oldFiles = getOldFiles();
        for (File file : oldFiles) {
            // A failed delete is ignored and leaves the file in place without any error.
            boolean ignore = file.delete();
        }
    }

    private List<File> getOldFiles() {
        File[] files = directoryToClean.listFiles(new FileExtensionFilter(extensionOfFilesToDeleteWithoutDot));
        // listFiles returns null when the path is not a directory or cannot be read, so nothing is
        // deleted.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(files)
                .filter(this::isOld)
                .collect(Collectors.toList());
    }

    private boolean isOld(File file) {
        long lastModified = file.lastModified();
        // The comparison is strict, so a file modified exactly at the cutoff is kept; lastModified
        // returns 0 on error, which counts as old.
        return lastModified < oldestDateInMilliseconds;
    }
}
