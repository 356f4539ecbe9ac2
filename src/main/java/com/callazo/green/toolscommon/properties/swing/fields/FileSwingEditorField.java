/*
 * Edits a file field as a text field with a Browse button, which opens a JFileChooser set up from
 * the field's selection type, its open or save mode and its allowed file types. A chosen file is
 * checked by the optional validFilePredicate. Rejected choices reopen the dialog; an accepted one
 * is written to the field together with the file type of the chosen filter. When a preferences
 * class is given, chooser settings are restored when the field has no file with a parent
 * directory, and are saved after each accepted choice.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.swing.SwingFileType;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

public class FileSwingEditorField extends TextSwingEditorField<FileEditorField> {
    private LanguageInfo languageInfo;
    private Class preferencesClass;
    private String preferencesID;
    private JButton browseButton;
    private FileView fileView;
    private Predicate<File> validFilePredicate;
    /**
     * Starting directory when the field has no file or the file has no parent; it defaults to the
     * user's home directory.
     */
    private String defaultDirPath = System.getProperty("user.home");

    public FileSwingEditorField(String fieldName, LanguageInfo languageInfo) {
        this(fieldName, null, languageInfo);
    }

    public FileSwingEditorField(String fieldName, Character mnemonic, LanguageInfo languageInfo) {
        this(fieldName, mnemonic, languageInfo, null);
    }

    public FileSwingEditorField(String fieldName, Character mnemonic, LanguageInfo languageInfo, Class preferencesClass) {
        super(fieldName, mnemonic);
        this.languageInfo = languageInfo;
        this.preferencesClass = preferencesClass;
        // The preferences key comes from the field name, so a field named Output stores settings
        // under file-Output; fields that share a name and a preferences class share settings.
        this.preferencesID = "file-" + fieldName;
    }

    public void setFileView(FileView fileView) {
        this.fileView = fileView;
    }

    protected BasicEditableFieldPanel createEditableFieldPanel(String fieldName, JTextField textField, Character mnemonic) {
        browseButton = new JButton(new AbstractAction("Browse...") {
            public void actionPerformed(ActionEvent e) {
                browseForFile();
            }
        });

        // Matches the button's font to the field's font at creation; later changes go through
        // setFont.
        browseButton.setFont(getFont());

        JPanel panel = new JPanel();
        // The text field and the button sit on one row with a 5-pixel gap.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(textField);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(browseButton);

        return new BasicEditableFieldPanel(fieldName, mnemonic, panel);
    }

    private void browseForFile() {
        JFileChooser chooser = null;
        File file = getEditorField().getFile();
        // Saved chooser settings are applied only in this branch. When the field already holds a
        // file with a parent directory, the chooser starts in that directory with the file
        // preselected instead.
        if (file == null || file.getParentFile() == null) {
            chooser = new JFileChooser(defaultDirPath); // default dir
            if (preferencesClass != null) {
                PreferencesAssistant.restoreSettings(chooser, preferencesID, preferencesClass);
            }
        } else {
            chooser = new JFileChooser(file.getParentFile().getAbsolutePath()); // start in the file's directory
            chooser.setSelectedFile(file);
        }

        if (fileView != null) {
            chooser.setFileView(fileView);
        }

        chooser.setMultiSelectionEnabled(false); // single selection only
        setFileSelectionMode(chooser);


        if (getEditorField().isForFiles()) { // if field is for files, add allowed file types
            SwingFileType.addFileFilters(chooser,
                                         languageInfo,
                                         getEditorField().getPreferredFileType(),
                                         getEditorField().getAllowedFileTypesAsArray());
        }


        FileType fileType;
        File selectedFile;

        // Dialogs are parented to the window that holds this field, or have no parent if the field
        // is not yet in a window.
        Window parent = SwingUtilities.getWindowAncestor(getComponent());
        // Loops until the user cancels or picks a file the predicate accepts. A rejected directory
        // becomes the current directory, so the next dialog opens inside it; a rejected file
        // reopens the dialog where it was.
        while (true) {
            int result;

            // for a given field, it is only opened or saved so branch based on that
            if (getEditorField().isOpening()) { // should be an open action
                result = chooser.showOpenDialog(parent);
            } else {
                result = chooser.showSaveDialog(parent);
            }

            // Cancel, close or a dialog error leaves the field and the saved preferences
            // untouched.
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // get the files type and file selected, and if the selected file passes the valid test, set it and quit,
            // if the selected file does not pass the valid test, open the parent folder and try again.
            fileType = SwingFileType.getSelectedFileType(chooser); // gets the file type based on the chosen filter
            selectedFile = chooser.getSelectedFile(); // get the file chosen
            if (validFilePredicate != null && !validFilePredicate.test(selectedFile)) {
                if (selectedFile.isDirectory()) {
                    chooser.setCurrentDirectory(selectedFile);
                }
                continue;
            } else {
                break;
            }
        }

        // Reached only with an accepted file, and passes the file type read from the chosen
        // filter.
        getEditorField().setFile(selectedFile, fileType);

        // save the ui properties if preferences are being used
        if (preferencesClass != null) {
            // Settings are saved only after an accepted choice, together with whether the field is
            // for files.
            PreferencesAssistant.saveSettings(chooser, preferencesID, preferencesClass, getEditorField().isForFiles());
        }
    }

    private void setFileSelectionMode(JFileChooser chooser) {
        FileEditorField.SelectionType type = getEditorField().getSelectionType();

        // Maps the field's selection type to the chooser mode; any constant not handled here
        // throws, and a null type makes the switch throw NullPointerException.
        switch (type) {
            case FilesOnly:
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                break;
            case DirectoriesOnly:
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                break;
            case FilesAndDirectories:
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                break;
            default:
                throw new RuntimeException("Unknown selection type: " + type);
        }
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (browseButton != null) {
            browseButton.setFont(font);
        }
    }

    protected void enableTextField(boolean isEnabled) {
        super.enableTextField(isEnabled);
        // The Browse button follows the text field's enabled state.
        browseButton.setEnabled(isEnabled);
    }

    public void setValidFilePredicate(Predicate<File> validFilePredicate) {
        this.validFilePredicate = validFilePredicate;
    }

    /**
     * Sets the default directory of file chooser.
     * @param defaultDirPath the default path for the file chooser.
     */
    public void setDefaultDir(String defaultDirPath) {
        this.defaultDirPath = defaultDirPath;
    }
}
