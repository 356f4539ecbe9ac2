package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.FileFilter;

/**
 * Where permissions keys are kept: one file per key, named *.key, in the program data folder.
 */
public class FoundationConstants
{
    public static final String KEY_FILE_EXTENSION = ".key";

    /**
     * Resolved once at class load, so a later change of the program data folder is not seen.
     */
    public static final File keysDir = new File(CJProductDirectories.getProgramDataDir(), "permissionkeys");

    /**
     * Accepts key files.
     */
    public static final FileFilter keyFileFilter = new FileFilter()
    {
        public boolean accept(File file)
        {
            // The extension match ignores case; folders whose names end in .key are skipped.
            return file.isFile() && file.getName().toLowerCase().endsWith(KEY_FILE_EXTENSION);
        }
    };

    private FoundationConstants()
    {
    }
}
