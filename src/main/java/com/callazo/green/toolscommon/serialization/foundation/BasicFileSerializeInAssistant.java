package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * Asks for a file to read and checks that it exists and is of one of the allowed types.
 */
public class BasicFileSerializeInAssistant
{
    /**
     * @return the file and its type, or null when the user cancelled or the file cannot be read
     *         (which is reported)
     */
    public FileAndType getSerializeInFile(SerializeInInteraction interaction, FileType[] allowedFileTypes)
    {
        File file = interaction.promptForFileToOpen(allowedFileTypes);
        if (file == null)
            return null;
        // isFile is false for a directory as well as for a missing file.
        if (!file.isFile())
        {
            interaction.reportError("The file " + file + " does not exist.");
            return null;
        }
        // The first type whose extension matches wins, so array order decides. A directory never
        // matches.
        for (FileType fileType : allowedFileTypes)
            if (fileType.isAcceptedFile(file, false))
                return new FileAndType(file, fileType);
        interaction.reportError("The file " + file + " is not of a type that can be opened here.");
        return null;
    }
}
