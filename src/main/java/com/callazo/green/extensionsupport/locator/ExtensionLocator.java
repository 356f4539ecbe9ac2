/*
 * Gathers candidate extensions from the entries directly inside one parent directory into a fresh
 * list: entries passing DirectoryFileFilter when exploded extensions are allowed, then entries
 * passing FileExtensionFileFilter for the configured extension.
 */
package com.callazo.green.extensionsupport.locator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensionLocator {
    private String fileExtension;
    private File parentDirectory;
    private boolean allowExplodedExtensions;

    public ExtensionLocator(String fileExtension, File parentDirectory, boolean allowExplodedExtensions) {
        this.fileExtension = fileExtension;
        this.parentDirectory = parentDirectory;
        this.allowExplodedExtensions = allowExplodedExtensions;
    }

    public List<File> findExtensionFilesAndDirectories()
    {
        List<File> dirsAndFiles = new ArrayList<File>();

        // Exploded entries are added first, so they come before packaged ones in the returned
        // list; with the flag off, only the extension-filtered entries appear.
        if(allowExplodedExtensions)
        {
          addExplodedExtensionsToList(dirsAndFiles);
        }
        addPackagedExtensionsToList(dirsAndFiles);
        return dirsAndFiles;
    }

    private void addExplodedExtensionsToList(List<File> dirsAndFiles) {
        File[] dirs = parentDirectory.listFiles(new DirectoryFileFilter());
        // File.listFiles returns null when the parent is not a directory or cannot be read, so
        // that case adds nothing instead of throwing.
        if  (dirs != null) {
            dirsAndFiles.addAll(Arrays.asList(dirs));
        }
    }

    private void addPackagedExtensionsToList(List<File> dirsAndFiles) {
        File[] files = parentDirectory.listFiles(new FileExtensionFileFilter(fileExtension));
        if  (files != null) {
            dirsAndFiles.addAll(Arrays.asList(files));
        }
    }
}
