package com.callazo.green.common.foundation;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting directories and the files with one extension (case ignored).
 */
public class ExtensionFileFilter extends FileFilter
{
    private final String description;
    private final String extension;

    /**
     * @param extension with or without the leading dot, e.g. ".equipment"
     */
    public ExtensionFileFilter(String description, String extension)
    {
        this.description = description;
        // "equipment" and ".equipment" store the same value.
        this.extension = extension.startsWith(".") ? extension : "." + extension;
    }

    /**
     * @return the extension, with its leading dot
     */
    public String getExtension()
    {
        return extension;
    }

    public boolean accept(File file)
    {
        // Directories pass so the chooser can still browse into them; "A.EQUIPMENT" matches
        // ".equipment".
        return file.isDirectory() || file.getName().toLowerCase().endsWith(extension.toLowerCase());
    }

    public String getDescription()
    {
        return description;
    }
}
