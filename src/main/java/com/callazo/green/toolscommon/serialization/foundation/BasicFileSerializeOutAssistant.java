package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;

/**
 * Works out the file to write: the document's own file on Save, else (Save As, or a document
 * never saved) the file the user picks, with the type's extension added and overwriting
 * confirmed.
 */
public class BasicFileSerializeOutAssistant<I extends SerializeOutInteraction>
{
    /**
     * @param currentFile the file the document was read from or last written to, or null
     * @param name the name suggested for a new file
     * @return the file and type to write, or null when the user cancelled
     */
    public FileAndType getSerializeOutFile(File currentFile, String name, boolean isSaveAs, I interaction, FileType fileType)
    {
        // Plain Save writes over the document's own file with no prompt and no overwrite check.
        if (currentFile != null && !isSaveAs)
            return new FileAndType(currentFile, fileType);
        // Save As offers the current file. A new document offers the name plus extension, e.g.
        // "plan" becomes "plan.discovery". A null name gives just the extension.
        File suggested = currentFile != null ? currentFile : fileType.addExtensionIfMissing(new File(name == null ? "" : name));
        while (true)
        {
            File chosen = interaction.promptForFileToSave(suggested, fileType);
            if (chosen == null)
                return null;
            // The extension is added before the existence check, so the check sees the file
            // actually written.
            chosen = fileType.addExtensionIfMissing(chosen);
            // Writing back to the document's own file needs no confirmation.
            if (!chosen.exists() || chosen.equals(currentFile) || interaction.confirmOverwrite(chosen))
                return new FileAndType(chosen, fileType);
            // Overwrite declined: the user is asked again, offered the same file.
            suggested = chosen;
        }
    }
}
