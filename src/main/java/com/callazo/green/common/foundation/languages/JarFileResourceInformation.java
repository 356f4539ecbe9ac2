/*
 * Lists every non-directory entry of a jar or zip file by its full entry name and hands them to
 * the shared loadEntries step, with an opener that reads entries from the same open ZipFile.
 */
package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resources (properties texts and images) in a jar or zip file.
 */
class JarFileResourceInformation extends AbstractResourceInformation
{
    private final File jarFile;

    public JarFileResourceInformation(File jarFile)
    {
        this.jarFile = jarFile;
    }

    public void load(Locale locale, HashMap<String, Object> map) throws Exception
    {
        // The ZipFile closes when loadEntries returns, so the opener works only during that call.
        try (final ZipFile zipFile = new ZipFile(jarFile))
        {
            List<String> entryNames = new ArrayList<String>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory())
                {
                    entryNames.add(entry.getName());
                }
            }
            loadEntries(entryNames, new EntryOpener()
            {
                public InputStream open(String entryName) throws IOException
                {
                    return zipFile.getInputStream(zipFile.getEntry(entryName));
                }
            }, locale, map);
        }
    }

    public boolean equals(ResourceInformation other)
    {
        // Two infos are equal when they resolve to the same absolute file, even if they were built
        // from different relative paths.
        return other instanceof JarFileResourceInformation
                && ((JarFileResourceInformation) other).jarFile.getAbsoluteFile().equals(jarFile.getAbsoluteFile());
    }
}
