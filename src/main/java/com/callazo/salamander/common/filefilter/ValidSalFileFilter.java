/*
 * Accepts files whose name ends in .sal and, when a non-empty prefix is given, also starts with
 * that prefix.
 */
package com.callazo.salamander.common.filefilter;

import java.io.File;
import java.io.FileFilter;

public class ValidSalFileFilter implements FileFilter {

    private String filenamePrefix = null;

    public ValidSalFileFilter() {
    }

    public ValidSalFileFilter(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }

    @Override
    public boolean accept(File pathname) {

        // filter based on extension
        if (filenamePrefix == null || "".equalsIgnoreCase(filenamePrefix)) {
            String name = pathname.getName();
            return name.endsWith(".sal");
        } else {
            String name = pathname.getName();
            return name.startsWith(filenamePrefix) && name.endsWith(".sal");
        }
    }
}
