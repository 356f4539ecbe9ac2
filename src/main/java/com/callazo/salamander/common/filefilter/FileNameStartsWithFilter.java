/*
 * Accepts a file when its name, without the directory part, starts with the given prefix, compared
 * case-sensitively.
 */
package com.callazo.salamander.common.filefilter;

import java.io.File;
import java.io.FileFilter;

public class FileNameStartsWithFilter implements FileFilter {

    private String filePrefix = null;

    public FileNameStartsWithFilter(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    @Override
    public boolean accept(File pathname) {
        boolean includeFile = false;
        // A null prefix makes this throw NullPointerException.
        if (pathname.getName().startsWith(filePrefix)) {
            includeFile = true;
        }

        return includeFile;
    }
}
