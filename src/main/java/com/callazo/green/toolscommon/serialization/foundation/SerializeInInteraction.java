package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * Asks the user for a file to read.
 */
public interface SerializeInInteraction
{
    /**
     * @return the chosen file, or null when the user cancelled
     */
    File promptForFileToOpen(FileType[] allowedFileTypes);

    /**
     * Tells the user why the chosen file cannot be opened.
     */
    void reportError(String message);
}
