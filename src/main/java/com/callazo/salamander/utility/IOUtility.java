package com.callazo.salamander.utility;

import java.io.File;

public class IOUtility
{
    /**
     * Deletes children depth first, because File.delete fails on a directory that still has
     * entries; failures are ignored.
     */
    public void deleteDirectory(File directoryToDelete)
    {
        File[] filesInDir = directoryToDelete.listFiles();
        // listFiles returns null if this is not a directory or an I/O error occurs
        if (filesInDir != null)
        {
            for (File aFile : filesInDir)
            {
                if (aFile.isDirectory())
                {
                    deleteDirectory(aFile);
                }
                else
                {
                    aFile.delete();
                }
            }
        }

        // Also runs when listFiles returned null, so a plain file passed in is deleted too.
        directoryToDelete.delete();
    }

}
