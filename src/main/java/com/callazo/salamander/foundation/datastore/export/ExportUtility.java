package com.callazo.salamander.foundation.datastore.export;

import java.io.File;

public class ExportUtility {
    /**
     * Creates the directory and any missing parents; the result of mkdirs is ignored, so an
     * existing or uncreatable directory still returns the path.
     */
    public static String makeDirectory(String parentDirectoryPath, String newDirectoryName) {
        String newDirectoryPath = parentDirectoryPath + File.separator + newDirectoryName;
        File newDirectory = new File(newDirectoryPath);
        newDirectory.mkdirs();
        return newDirectoryPath;
    }

    /**
     * get the entry path of a SAL from its full path
     *
     * @param fullPath may be C:\\tmp\\equipment_export\\DefaultSal563\\ice_category\\Fan_Control
     * @return the part after equipment_export/ with forward slashes and a trailing slash,
     *         e.g. DefaultSal563/ice_category/Fan_Control/
     */
    public static String getSalEntryPathFromDirectory(String fullPath) {
        // Backslashes become forward slashes first so the split below matches on Windows paths
        // too.
        String path = fullPath.replaceAll("\\\\", "/");
        // Splits at the first "equipment_export/" only; a path without it yields one element and
        // the next line throws ArrayIndexOutOfBoundsException.
        String[] strings = path.split("equipment_export/", 2);
        return strings[1] + "/";
    }
}
