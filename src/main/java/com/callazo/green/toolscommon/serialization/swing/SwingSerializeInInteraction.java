/*
 * Prompts for a file to read with a new Swing file chooser on each call. Its filters are limited
 * to the allowed types, with the first type preselected. Errors are shown in a modal error box
 * over the given parent window.
 */
package com.callazo.green.toolscommon.serialization.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.foundation.SerializeInInteraction;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Asks for a file to read with a file chooser offering the allowed types, and reports errors in a
 * message box.
 */
public class SwingSerializeInInteraction implements SerializeInInteraction
{
    private final Window parent;
    private final LanguageInfo languageInfo;

    public SwingSerializeInInteraction(Window parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public File promptForFileToOpen(FileType[] allowedFileTypes)
    {
        JFileChooser chooser = new JFileChooser();
        // For an empty array, addFileFilters returns early and leaves the chooser's default
        // filters, including all files.
        SwingFileType.addFileFilters(chooser, languageInfo, allowedFileTypes.length > 0 ? allowedFileTypes[0] : null, allowedFileTypes);
        // Any result other than approval, such as cancel or a dialog error, gives null.
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public void reportError(String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
