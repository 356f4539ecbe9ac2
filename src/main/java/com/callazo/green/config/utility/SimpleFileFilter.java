/*
 * Builds a file chooser filter from a list of extensions. The constructor strips a leading dot
 * from each extension, stores it in lower case for matching and, in the same pass, builds the
 * shown description from the extensions as given. accept then compares the lower-cased file name
 * against the stored extensions, and getExtensions hands out a copy of the stored array.
 */
package com.callazo.green.config.utility;

import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.util.Locale;

/**
 * File chooser filter that accepts directories and files with one of the given extensions
 * (given without the dot, matched ignoring case). The description shows the extensions, e.g.
 * "Zip Archive (*.zip)".
 */
public class SimpleFileFilter extends FileFilter
{
    private final String[] extensions;
    private final String description;

    public SimpleFileFilter(String extension, String description)
    {
        this(new String[]{extension}, description);
    }

    public SimpleFileFilter(String[] extensions, String description)
    {
        this.extensions = new String[extensions.length];
        StringBuilder builder = new StringBuilder(description).append(" (");
        for (int i = 0; i < extensions.length; i++)
        {
            // A leading dot is dropped, so ".zip" and "zip" both become zip; the description keeps
            // the given case, e.g. {"ZIP"} with "Zip Archive" shows "Zip Archive (*.ZIP)" while
            // matching uses zip.
            String extension = extensions[i].startsWith(".") ? extensions[i].substring(1) : extensions[i];
            this.extensions[i] = extension.toLowerCase(Locale.ROOT);
            if (i > 0)
                builder.append(", ");
            builder.append("*.").append(extension);
        }
        this.description = builder.append(')').toString();
    }

    public boolean accept(File file)
    {
        // Directories are accepted so the user can still move through folders in the chooser.
        if (file.isDirectory())
            return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions)
        {
            // The dot is part of the test, so a file named just "zip" does not match, while
            // "a.tar.zip" does.
            if (name.endsWith("." + extension))
                return true;
        }
        return false;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getExtensions()
    {
        // Returns a clone, so changing the returned array does not change what the filter matches.
        return extensions.clone();
    }
}
