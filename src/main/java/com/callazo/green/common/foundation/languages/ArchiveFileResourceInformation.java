/*
 * Lists the resource entries under one path inside an archive and hands them to the shared
 * loadEntries step, with names relative to that path. The path is normalized once, so listing,
 * opening and equality all use the same slash-separated prefix; subclasses change only how the
 * archive is opened.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.builderutils.foundation.serialize.ArchiveDataLazyInputter;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Resources (properties texts and images) under one path of an archive file, such as a symbol or
 * equipment archive.
 */
class ArchiveFileResourceInformation extends AbstractResourceInformation
{
    private final File archiveFile;
    private final String classResourcePath;

    public ArchiveFileResourceInformation(File archiveFile, String classResourcePath)
    {
        this.archiveFile = archiveFile;
        // Normalized here so that load can match with a plain startsWith and strip the prefix by
        // its length.
        this.classResourcePath = normalize(classResourcePath);
    }

    /**
     * @return the path with no leading slash and with a trailing one, or "" for the whole archive
     */
    private static String normalize(String path)
    {
        // Example: "\\symbols\\en" becomes "symbols/en/", while "/" and null both become "", which
        // matches every entry.
        String result = path == null ? "" : path.replace('\\', '/');
        while (result.startsWith("/"))
        {
            result = result.substring(1);
        }
        if (result.length() > 0 && !result.endsWith("/"))
        {
            result = result + "/";
        }
        return result;
    }

    /**
     * Overridden to read another archive format; load closes whatever this returns.
     */
    protected DataInputter openInputter(File file) throws IOException
    {
        return new ArchiveDataLazyInputter(file);
    }

    public void load(Locale locale, HashMap<String, Object> map) throws Exception
    {
        try (final DataInputter inputter = openInputter(archiveFile))
        {
            List<String> entryNames = new ArrayList<String>();
            for (String name : inputter.getEntryNames())
            {
                String path = name.replace('\\', '/');
                // Names ending in a slash are directories and are skipped; with path
                // "symbols/en/", the entry "symbols\\en\\a.png" is listed as "a.png".
                if (path.startsWith(classResourcePath) && !path.endsWith("/"))
                {
                    entryNames.add(path.substring(classResourcePath.length()));
                }
            }
            final List<String> names = inputter.getEntryNames();
            loadEntries(entryNames, new EntryOpener()
            {
                public InputStream open(String entryName) throws IOException
                {
                    // Archive names may hold backslashes, so the full path is rebuilt and compared
                    // with each slash-normalized name; an unknown name gives null. The opener
                    // works only while loadEntries runs, because the inputter closes after it.
                    String wanted = classResourcePath + entryName;
                    for (String name : names)
                    {
                        if (name.replace('\\', '/').equals(wanted))
                        {
                            EntryInputStreamInfo info = inputter.getInputStream(name);
                            return info == null ? null : info.inputStream;
                        }
                    }
                    return null;
                }
            }, locale, map);
        }
    }

    public boolean equals(ResourceInformation other)
    {
        // Uses getClass and not instanceof, so a compressed and a plain archive info over the same
        // file and path are never equal.
        if (other == null || other.getClass() != getClass())
        {
            return false;
        }
        ArchiveFileResourceInformation information = (ArchiveFileResourceInformation) other;
        return information.archiveFile.getAbsoluteFile().equals(archiveFile.getAbsoluteFile())
                && information.classResourcePath.equals(classResourcePath);
    }
}
