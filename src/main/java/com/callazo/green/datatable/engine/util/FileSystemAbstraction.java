package com.callazo.green.datatable.engine.util;

import java.io.File;

/**
 * Simple abstraction for file system to allow simple unit tests.
 */
public class FileSystemAbstraction
{
    /**
     * Subclasses can return a substitute File so tests avoid the real file system.
     */
    public File newFile(File parent, String child)
    {
        return new File( parent, child );
    }
}
