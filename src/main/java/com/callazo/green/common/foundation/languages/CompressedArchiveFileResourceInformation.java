/*
 * Reads resources under one path of a compressed archive; only the way the archive is opened
 * differs, and listing, path matching and equality are inherited.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import java.io.File;
import java.io.IOException;

/**
 * Resources (properties texts and images) under one path of a compressed archive file.
 */
class CompressedArchiveFileResourceInformation extends ArchiveFileResourceInformation
{
    public CompressedArchiveFileResourceInformation(File archiveFile, String classResourcePath)
    {
        super(archiveFile, classResourcePath);
    }

    /**
     * Load closes this inputter once loadEntries returns.
     */
    protected DataInputter openInputter(File file) throws IOException
    {
        return new CompressedArchiveDataLazyInputter(file);
    }
}
