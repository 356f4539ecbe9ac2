package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * A file chosen to be read or written and the type it is read or written as.
 */
public class FileAndType
{
    /**
     * The fields are final and are also exposed by getters. Neither is checked for null.
     */
    public final File file;
    public final FileType fileType;

    public FileAndType(File file, FileType fileType)
    {
        this.file = file;
        this.fileType = fileType;
    }

    public File getFile()
    {
        return file;
    }

    public FileType getFileType()
    {
        return fileType;
    }
}
