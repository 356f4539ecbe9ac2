/*
 * Keeps only directories, rejecting plain files and paths that do not exist.
 */
package com.callazo.green.extensionsupport.locator;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only (exploded extensions).
 */
public class DirectoryFileFilter implements FileFilter
{
    @Override
    public boolean accept(File file)
    {
        return file.isDirectory();
    }
}
