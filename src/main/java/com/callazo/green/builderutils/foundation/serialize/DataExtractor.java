package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Inspection of an archive file: its table, version and size, and copying entries out to files.
 */
public interface DataExtractor
{
    void open(File file) throws Exception;

    void save(File file) throws Exception;

    /**
     * This is a raw list, so the element type depends on the implementation.
     */
    List getTableEntries();

    int getArchiveVersion();

    long getArchiveSize();

    /**
     * @return the entries that were deleted
     */
    List<DataEntry> deleteEntries(List<DataEntry> dataEntries);

    /**
     * The files replace the entries under entryPath, and encrypted sets how they are stored.
     */
    void overrideEntries(File[] files, String entryPath, boolean encrypted) throws IOException;

    /**
     * Writes the entry into the directory under its entry name.
     * @return the file written
     */
    File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception;

    /**
     * Unlike dumpEntryToFile, this writes into the given file and does not name it.
     */
    void dumpEntryToTempFile(String entryName, File temp) throws Exception;

    byte[] getDataEntryBytes(String entryName) throws Exception;

    boolean isEncrypted(String entryName);

    boolean hasEncryptedEntries();

    ExtendedDataInputter getDataInputter();
}
