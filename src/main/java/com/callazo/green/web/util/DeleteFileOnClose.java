/*
 * Lets a temporary file be tied to something that is closed later, so deleting it happens at close
 * time.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.core.ui.Closeable;

import java.io.File;
import java.io.IOException;

/**
 * Deletes the given file when closed.
 */
public class DeleteFileOnClose implements Closeable
{
    private File file;
    
    public DeleteFileOnClose(File file)
    {
        this.file = file;
    }

    /**
     * Deletion errors are swallowed, so close never reports failure and an undeletable file stays.
     */
    public void close() 
    {
        try
        {
            CJFileUtils.delete(file);
        }
        catch (IOException e)
        {
            // deletion failure is ignored
        }
    }
}
