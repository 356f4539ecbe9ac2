package com.callazo.logicbuilder.foundation.serialize;

import java.io.File;

/**
 * A file chosen for reading or writing together with the FileSerializer class that handles it.
 * A null serializer class means the format is still to be decided from the file.
 */
public class FileAndFormat
{
    public File file;
    /**
     * The serializer's class, not an instance. It is null while the format is still to be decided.
     */
    public Class fileSerializerClass;

    public FileAndFormat(File file, Class fileSerializerClass)
    {
        this.file = file;
        this.fileSerializerClass = fileSerializerClass;
    }
}
