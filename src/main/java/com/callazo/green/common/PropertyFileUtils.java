package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reading and writing of property files.
 */
public class PropertyFileUtils
{
    private PropertyFileUtils()
    {
    }

    /** The properties of the file. */
    public static Properties loadPropertyFile(File propFile) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propFile))
        {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Replaces the file (created with its directory if missing) with the given properties. They
     * are written to a temporary file beside it first, so a failed write leaves the old file.
     */
    public static void updatePropertyFile(File propertyFile, Properties newProperties) throws IOException
    {
        File dir = propertyFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
            throw new IOException("Cannot create directory " + dir);
        // The temporary file is in the same directory, so the rename stays on one file system. A
        // .tmp file left by an earlier failed run is overwritten.
        File temp = new File(dir, propertyFile.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp))
        {
            newProperties.store(out, null);
        }
        if (propertyFile.exists() && !propertyFile.delete())
        {
            temp.delete();
            throw new IOException("Cannot replace " + propertyFile);
        }
        // If this fails, the old file is already deleted and the new properties exist only in the
        // .tmp file.
        if (!temp.renameTo(propertyFile))
            throw new IOException("Cannot rename " + temp + " to " + propertyFile);
    }
}
