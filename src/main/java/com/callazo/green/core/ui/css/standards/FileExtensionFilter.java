/*
 * Accepts regular files whose lowercased name ends in one of the given extensions, with a dot put
 * in front of each extension.
 */
package com.callazo.green.core.ui.css.standards;

import java.io.File;
import java.io.FileFilter;

public class FileExtensionFilter implements FileFilter
{
    String[] extentions;

    public FileExtensionFilter(String extention)
    {
        extentions = new String[]{"." + extention};
    }

    /**
     * Rewrites the caller's array in place, so passing {"jsp"} leaves it holding {".jsp"}.
     */
    public FileExtensionFilter(String[] fileExtentions)
    {
        extentions = fileExtentions;
        for (int i = 0; i < extentions.length; i++)
        {
            extentions[i] = "." + extentions[i];
        }
    }

    @Override
    public boolean accept(File file)
    {
        if (file.isDirectory())
        {
            return false;
        }
        // Only the file name is lowercased, so extensions must be given in lowercase: "Page.JSP"
        // matches "jsp" but never "JSP".
        String fileName = file.getName().toLowerCase();
        for (int i = 0; i < extentions.length; i++)
        {
            if (fileName.endsWith(extentions[i]))
            {
                return true;
            }
        }

        return false;
    }

}
