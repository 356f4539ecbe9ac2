package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * Asks the user where to write a file.
 */
public interface SerializeOutInteraction
{
    /**
     * @param suggestedFile the file offered first
     * @return the chosen file, or null when the user cancelled
     */
    File promptForFileToSave(File suggestedFile, FileType fileType);

    /**
     * @return whether the existing file may be replaced
     */
    boolean confirmOverwrite(File file);

    void reportError(String message);
}
