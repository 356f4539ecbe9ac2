package com.callazo.green.core.ui.css.standards;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case (then by exact name), so a directory is converted in the
 * same order on every platform.
 */
public class FileNameComparator implements Comparator<File>
{
    @Override
    public int compare(File a, File b)
    {
        int result = a.getName().compareToIgnoreCase(b.getName());
        // Names that differ only in case get a fixed order instead of comparing equal: "A.css"
        // comes before "a.css".
        return result != 0 ? result : a.getName().compareTo(b.getName());
    }
}
