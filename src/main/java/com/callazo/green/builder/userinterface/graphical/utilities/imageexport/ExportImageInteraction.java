package com.callazo.green.builder.userinterface.graphical.utilities.imageexport;

import com.callazo.green.builder.foundation.utilities.imageexport.ExportImageEditor;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Asks the user, over the given parent, where to export an image and whether to replace an
 * existing file, and reports export errors.
 */
public class ExportImageInteraction implements ExportImageEditor.ExportImageEditorInteraction
{
    private final Component parent;

    public ExportImageInteraction(Component parent)
    {
        this.parent = parent;
    }

    /**
     * @return the chosen file, or null when the user cancels
     */
    public File promptForFile(FileFilter fileFilter, String fileName)
    {
        JFileChooser chooser = new JFileChooser();
        // Only the given filter is offered, with no "all files" choice.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(fileFilter);
        // A null name leaves the chooser's own default selection.
        if (fileName != null)
            chooser.setSelectedFile(new File(fileName));
        // Cancelling, closing the dialog and a dialog error all count as no choice.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        // The file is returned as chosen. No extension is added, and existence is not checked
        // here.
        return chooser.getSelectedFile();
    }

    public boolean confirmOverwriteFile(File file)
    {
        // Closing the dialog without answering counts as no.
        return JOptionPane.showConfirmDialog(parent, file.getName() + " already exists. Replace it?", "Export Image",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    public void reportError(String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Export Image", JOptionPane.ERROR_MESSAGE);
    }
}
