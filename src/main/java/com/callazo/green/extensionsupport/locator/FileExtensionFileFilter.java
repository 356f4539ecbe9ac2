package com.callazo.green.extensionsupport.locator;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular files whose name ends with the given extension (for example ".addon"),
 * ignoring case.
 */
public class FileExtensionFileFilter implements FileFilter
{
    private final String fileExtension;

    public FileExtensionFileFilter(String fileExtension)
    {
        // Lower-cased once here, so accept compares both sides in lower case. A null argument
        // throws.
        this.fileExtension = fileExtension.toLowerCase();
    }

    @Override
    public boolean accept(File file)
    {
        // isFile keeps out directories whose names end with the extension, e.g. "x.addon/".
        return file.isFile() && file.getName().toLowerCase().endsWith(fileExtension);
    }
}
