package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * File chooser of the logic tool. It opens in the last directory used for its file type and
 * remembers the directory the user approves. When a FileDescriptionInteraction is set, a
 * description pane beside the file list shows the description of the selected file (for
 * example a symbol's description) and, if the interaction allows, lets the user edit the
 * description to be saved.
 */
public class LogicBuilderFileChooser extends JFileChooser implements FileChooser
{
    private FileTypeConstants fileType;
    private LanguageInfo languageInfo;
    private FileChooserAssistant fileChooserAssistant;
    private FileDescriptionInteraction fileDescriptionInteraction;
    /**
     * This one text area is shared by every description pane this chooser builds.
     */
    private JTextArea descriptionArea = new JTextArea(6, 20);

    public LogicBuilderFileChooser(FileTypeConstants fileType, LanguageInfo languageInfo, FileChooserAssistant fileChooserAssistant)
    {
        this.fileType = fileType;
        this.languageInfo = languageInfo;
        this.fileChooserAssistant = fileChooserAssistant;
        // With a null assistant there is no initial directory setup, and approveSelection
        // remembers nothing.
        if (fileChooserAssistant != null)
            fileChooserAssistant.initializeFileChooser(this, fileType);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        // Every selection change reloads the description; showDescriptionOf returns at once while
        // no interaction is set.
        addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, event -> showDescriptionOf(getSelectedFile()));
    }

    public FileTypeConstants getFileType()
    {
        return fileType;
    }

    public void setFileDescriptionInteraction(FileDescriptionInteraction fileDescriptionInteraction)
    {
        this.fileDescriptionInteraction = fileDescriptionInteraction;
        // Null removes the description pane; the text area keeps its last text.
        if (fileDescriptionInteraction == null)
        {
            setAccessory(null);
            return;
        }
        descriptionArea.setEditable(fileDescriptionInteraction.isEditable());
        // Each call builds a new panel that replaces the accessory, and the shared text area is
        // moved into it.
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        // Without language info the label falls back to the English text.
        panel.add(new JLabel(languageInfo == null ? "Description" : languageInfo.getText("description")), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(descriptionArea);
        scrollPane.setPreferredSize(new Dimension(200, 120));
        panel.add(scrollPane, BorderLayout.CENTER);
        setAccessory(panel);
    }

    private void showDescriptionOf(File file)
    {
        // Directories and paths that are not existing files leave the previous text shown.
        if (fileDescriptionInteraction == null || file == null || !file.isFile())
            return;
        String description = fileDescriptionInteraction.getDescription(file);
        descriptionArea.setText(description == null ? "" : description);
        // The caret goes to the start, so a long description shows from its top.
        descriptionArea.setCaretPosition(0);
    }

    public void setDescription(String description)
    {
        descriptionArea.setText(description == null ? "" : description);
    }

    /**
     * Returns whatever the area holds: the last shown description, text set through
     * setDescription, or the user's edits when the area is editable.
     */
    public String getDescription()
    {
        return descriptionArea.getText();
    }

    /**
     * Remembers the directory of an approved choice for the next chooser of the same type.
     */
    @Override
    public void approveSelection()
    {
        // A selected directory is remembered as it is, a selected file by its parent directory;
        // the current file filter is stored with it.
        super.approveSelection();
        File selected = getSelectedFile();
        if (fileChooserAssistant != null && selected != null)
        {
            File directory = selected.isDirectory() ? selected : selected.getParentFile();
            fileChooserAssistant.setLastVisitedDirectory(fileType, directory, getFileFilter());
        }
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException
    {
        return super.showDialog(parent, approveButtonText);
    }
}
