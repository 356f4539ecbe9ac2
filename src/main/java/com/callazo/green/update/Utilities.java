/*
 * Static file helpers. One resolves the working directory to a canonical File, and one tests
 * whether an existing file is writable by opening it for append.
 */
package com.callazo.green.update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Utilities
{
    public static File getBaseDir()
    {
        return canonicalize(null, System.getProperty("user.dir"));
    }

    private static File canonicalize(File parent, String path)
    {
        final File file = new File(parent, path);
        try
        {
            return file.getCanonicalFile();
        }
        catch(IOException e)
        {
            // When canonical resolution fails, the plain path is returned instead of an error.
            return file;
        }
    }

    public static boolean isExistingFileWritable(Path path)
    {
        // APPEND without CREATE makes a missing file fail and report false, and nothing is
        // written, so the content stays unchanged.
        try (OutputStream ignored = Files.newOutputStream(path, StandardOpenOption.APPEND))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isExistingFileWritable(File file)
    {
        return isExistingFileWritable(file.toPath());
    }
}
