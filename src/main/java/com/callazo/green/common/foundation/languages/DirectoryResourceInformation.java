/*
 * Walks a directory tree on disk, lists each file by its slash-separated path relative to the
 * root, and hands those paths to the shared loadEntries step with an opener that reads files from
 * the same root.
 */
package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Resources (properties texts and images) in a directory tree on disk.
 */
class DirectoryResourceInformation extends AbstractResourceInformation
{
    private final File directory;

    public DirectoryResourceInformation(File directory)
    {
        this.directory = directory;
    }

    public void load(Locale locale, HashMap<String, Object> map) throws Exception
    {
        // A missing directory only prints a message and loads nothing, so the map is left
        // unchanged.
        if (!directory.isDirectory())
        {
            System.out.println("Resource directory not found: " + directory.getAbsolutePath());
            return;
        }
        List<String> entryNames = new ArrayList<String>();
        collect(directory, "", entryNames);
        loadEntries(entryNames, new EntryOpener()
        {
            public InputStream open(String entryName) throws IOException
            {
                return new FileInputStream(new File(directory, entryName));
            }
        }, locale, map);
    }

    private static void collect(File dir, String prefix, List<String> entryNames)
    {
        // listFiles gives null for an unreadable directory, which is then skipped without a
        // message.
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Example: file b.png in subdirectory a is listed as "a/b.png".
                collect(file, prefix + file.getName() + "/", entryNames);
            }
            else
            {
                entryNames.add(prefix + file.getName());
            }
        }
    }

    /**
     * Equal when both resolve to the same absolute directory.
     */
    public boolean equals(ResourceInformation other)
    {
        return other instanceof DirectoryResourceInformation
                && ((DirectoryResourceInformation) other).directory.getAbsoluteFile().equals(directory.getAbsoluteFile());
    }
}
