package com.callazo.green.update.wrapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File operations the update code borrows from the common file utilities.
 */
public interface FileHelperWrapper
{
    void deleteDirectory(File directory);

    void fileCopy(File from, File to, boolean preserveLowerFileTimes, boolean preserveFileTimes) throws IOException;

    /**
     * Writes one archive entry, named by its relative path, below the working directory.
     * @return false when the entry could not be written
     */
    boolean extractEntryToFile(String jarPath, InputStream jarInputStream, File workingDirectory, boolean overallProcessingSuccess);

    void closeQuiet(Closeable target);

    void delete(File target) throws IOException;

    /**
     * The caller owns the returned stream; UpdateInfoFile closes it in a finally block.
     */
    InputStream getStreamFromFile(File file) throws IOException;
}
