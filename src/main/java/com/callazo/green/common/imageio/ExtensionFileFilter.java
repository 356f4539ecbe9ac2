package com.callazo.green.common.imageio;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * A file filter accepting folders and the files whose names end with one of the given extensions
 * (written with or without the dot), in any case.
 */
public class ExtensionFileFilter implements FileFilter
{
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions)
    {
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++)
        {
            // Locale.ROOT keeps the case mapping independent of the user's locale.
            String extension = extensions[i].toLowerCase(Locale.ROOT);
            // For example, "PNG" and ".png" both become ".png".
            this.extensions[i] = extension.startsWith(".") ? extension : "." + extension;
        }
    }

    public String[] getExtensions()
    {
        // A copy, so callers cannot change the filter's extensions.
        return extensions.clone();
    }

    public boolean accept(File file)
    {
        if (file.isDirectory())
            return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions)
            if (name.endsWith(extension) && name.length() > extension.length())
                return true;
        return false;
    }
}
