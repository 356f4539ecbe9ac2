/*
 * Accepts a file when its name, without the directory part, ends with the given suffix, compared
 * case-sensitively.
 */
package com.callazo.salamander.common.filefilter;

import java.io.File;
import java.io.FileFilter;

public class FileNameEndsWithFilter implements FileFilter {

    private String fileSuffix = null;

    public FileNameEndsWithFilter(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    @Override
    public boolean accept(File pathname) {
        boolean includeFile = false;
        // A null suffix makes this throw NullPointerException.
        if (pathname.getName().endsWith(fileSuffix)) {
            includeFile = true;
        }
        return includeFile;
    }
}
