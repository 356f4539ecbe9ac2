/*
 * Loads the webserver settings and deletes files and directories for the command-line tools.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class CommandLineHelper {

    public static WebserverSettingsManager loadConfigurationData() throws AbstractSettingsManager.CJConfigurationException {
        try {
            final WebserverSettingsManager config = new WebserverSettingsManager();
            config.loadConfig();
            return config;
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            final String msg = "Error reading webserver settings";
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public static void deleteDirectoryContents(File directoryToDelete) {
        deleteDirectory(directoryToDelete, false);
    }

    /**
     * Recurses depth first, always removing emptied subdirectories and removing the start
     * directory only when includeRoot is true. Delete results are ignored, so anything that cannot
     * be deleted stays silently. For a path that is not a readable directory, listFiles returns
     * null and nothing inside is touched.
     */
    public static void deleteDirectory(File directoryToDelete, boolean includeRoot) {
        File[] filesInDir = directoryToDelete.listFiles();
        if (filesInDir != null) {
            for (File aFile : filesInDir) {
                if (aFile.isDirectory()) {
                    deleteDirectory(aFile, true);
                } else {
                    aFile.delete();
                }
            }
        }
        if (includeRoot) {
            directoryToDelete.delete();
        }
    }

    public static void deleteDirectoryContentsWithFilter(File contentDirectory, FileFilter filter) {
        // Deletes only matching entries directly inside the directory, with no recursion, and a
        // null filter deletes nothing. A matching subdirectory that is not empty stays, because
        // File.delete cannot remove it.
        if (filter != null) {
            File[] filesInDir = contentDirectory.listFiles(filter);
            if (filesInDir != null) {
                Arrays.stream(contentDirectory.listFiles(filter)).forEach(File::delete);
            }
        }
    }

}
