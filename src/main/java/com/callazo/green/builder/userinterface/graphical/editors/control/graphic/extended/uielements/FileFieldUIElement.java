/*
 * Builds a one-line editor for a file-valued property, made of a label, a read-only text field
 * showing only the file's name, a browse button and a clear button. Picking a file in the chooser
 * stores it in the control's storage under the property ID, tells the description's listener, and
 * shows the name. Clearing removes the stored data, tells the listener and blanks the field.
 * Storage changes made elsewhere reach the field through propertyValueHasChanged, and the fileName
 * field decides whether a clear has anything to do.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.FileFieldUIElementDescription;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class FileFieldUIElement extends AbstractUIElement<JPanel> {
    private ValidateableTextField pathField;
    private JLabel headerLabel;
    @NotNull
    private FileFieldUIElementDescription fileFieldUIElementDescription;
    /**
     * Side length in pixels given to the browse and clear buttons as preferred, minimum and
     * maximum size, so BoxLayout keeps each at 22 by 22.
     */
    public static final int STANDARD_WIDTH_AND_HEIGHT = 22;
    /**
     * File name without directories, or null or "" when nothing is set; clearSelection treats both
     * null and "" as blank.
     */
    private String fileName;
    /**
     * Static, so every instance shares it: the parent folder of the last file passed to setFile,
     * used as the chooser's start directory. While null, the chooser opens in its default
     * directory.
     */
    private static File lastDirectory = null;

    public FileFieldUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal<ControlStorageInternal> controlInstance, @NotNull SwingFactory swingFactory, @NotNull FileFieldUIElementDescription fileFieldUIElementDescription) {
        super(descriptionInfo, controlInstance, swingFactory);

        this.fileFieldUIElementDescription = fileFieldUIElementDescription;
        // Only the last path element is kept, so a data name "images/logo.png" gives "logo.png".
        // It is not shown yet, because the text field is only made in createComponent.
        String dataName = controlStorage.getDataName(propertyID);

        if (dataName != null && !dataName.isEmpty()) {
            fileName = new File(dataName).getName();
        }

    }

    @Override
    public void propertyValueHasChanged() {
        // Rereads the stored name after an outside change. A non-empty name is cut to its file
        // name and shown; a blank one clears the selection, which removes data and fires
        // fileCleared only if fileName was not blank already.
        String newValue = controlStorage.getDataName(propertyID);
        if (newValue != null && !newValue.isEmpty()) {
            newValue = new File(newValue).getName();
        }

        if (!isBlankValue(newValue)) {
            saveFileName(newValue);
        } else {
            clearSelection();
        }
    }

    /**
     * Takes a full path. An existing file goes through setFile, which stores it and notifies the
     * listener; a path that does not exist clears the selection instead.
     */
    protected void setValue(String currentValue) {

        File file = new File(currentValue);

        if (file.exists()) {
            setFile(file);
        } else {
            clearSelection();
        }
    }

    @Override
    protected JPanel createComponent(BuildUIHelper buildUIHelper) {
        // setupUI must run first, because setDisplayValue writes into pathField, which it creates.
        JPanel panel = setupUI(buildUIHelper);
        setDisplayValue(fileName);
        return panel;
    }

    @NotNull
    private JPanel setupUI(BuildUIHelper buildUIHelper) {

        //Components:
        //  -header
        //  -path text field
        //  -browse button
        //  -clear button

        StandardEditorUtils editorUtils = buildUIHelper.getEditorUtils();
        // createHeader also assigns headerLabel itself, and createHeaderComponent returns that
        // same label, so it is null until this runs.
        headerLabel = createHeader(editorUtils);
        pathField = createPathField(editorUtils);
        JButton browseButton = createBrowseButton();
        JButton clearButton = createClearButton();

        //Layout:
        //      header, path field and the buttons one after the other
        //      all on one line
        JPanel panel = swingFactory.createPanel();
        panel.setLayout(swingFactory.createBoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(headerLabel);
        panel.add(pathField);
        // Rigid areas put a 1-pixel horizontal gap before each button.
        panel.add(Box.createRigidArea(new Dimension(1, 5)));
        panel.add(browseButton);
        panel.add(Box.createRigidArea(new Dimension(1, 3)));
        panel.add(clearButton);
        return panel;
    }

    private JLabel createHeader(StandardEditorUtils editorUtils) {
        String name = descriptionInfo.getDescription(editorUtils);
        // The description gets a trailing colon, so "Image" becomes "Image:".
        headerLabel = swingFactory.createLabel(name + ":");
        editorUtils.sizeLabel(headerLabel);
        return headerLabel;
    }

    private ValidateableTextField createPathField(StandardEditorUtils editorUtils) {
        ValidateableTextField pathField = swingFactory.createValidateableTextField();

        editorUtils.sizeField(pathField);

        // Read-only, so the shown name can change only through browse, clear or storage updates,
        // which keep storage and listener in step with it.
        boolean editable = false;
        pathField.setEditable(editable);

        return pathField;
    }

    private JButton createClearButton() {
        // A null name makes the button show only the icon.
        JButton clearButton = swingFactory.createButton(new AbstractAction(null, VbImage.IMAGE_DELETE.getIcon()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        });
        formatImageButton(clearButton);

        return clearButton;
    }

    private JButton createBrowseButton() {
        JButton browseButton = swingFactory.createButton(new AbstractAction(null, VbImage.IMAGE_BROWSE_FOR_FILE.getIcon()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                browseForFile();
            }
        });
        formatImageButton(browseButton);

        return browseButton;
    }

    private void formatImageButton(JButton button) {
        Dimension standardDimensions = new Dimension(STANDARD_WIDTH_AND_HEIGHT, STANDARD_WIDTH_AND_HEIGHT);

        button.setPreferredSize(standardDimensions);
        button.setMaximumSize(standardDimensions);
        button.setMinimumSize(standardDimensions);
    }

    @Override
    protected JComponent createHeaderComponent(BuildUIHelper buildUIHelper) {
        return headerLabel;
    }

    @Override
    protected String getValueForValidation() {
        // Validation sees the displayed file name, not the full stored path.
        return pathField.getText();
    }

    @Override
    protected void indicateNoError() {
        pathField.setIsValid(true);
        pathField.setToolTipText(null);
    }

    @Override
    protected void indicateError(String errorMessage) {
        pathField.setIsValid(false);
        pathField.setToolTipText(errorMessage);
    }

    private void browseForFile() {
        JFileChooser chooser = new JFileChooser();
        // One file at a time. The filter lists files with the description's extensions, and
        // folders stay browsable.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                fileFieldUIElementDescription.getFileDescription(), fileFieldUIElementDescription.getFileExtensions());
        chooser.setFileFilter(filter);

        if (lastDirectory != null) {
            chooser.setCurrentDirectory(lastDirectory);
        }

        // The dialog is parented to the window that holds this element's component. Cancel or an
        // error returns here with nothing changed.
        int result = chooser.showOpenDialog(SwingUtilities.getWindowAncestor(component));
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();
        setFile(selectedFile);
    }

    public void setFile(File newFile) {
        // Recorded before storing, so the next browse starts in this folder even if setData
        // throws. For a bare file name getParentFile gives null, and the chooser then falls back
        // to its default directory.
        lastDirectory = newFile.getParentFile();

        try {
            // Order is storage, then listener, then display. If setData throws IOException, the
            // listener is not called, the shown name stays as it was, and the message appears in a
            // dialog.
            controlInstance.getControlStorage().setData(propertyID, newFile);
            fileFieldUIElementDescription.getFileFieldListener().fileSet(controlInstance, newFile);
            saveFileName(newFile.getName());
        } catch (IOException e) {
            swingFactory.showMessageDialog(component, "Cannot set file: " + e.getMessage());
        }
    }

    /**
     * Keeps fileName and the text field in step; every set and clear goes through here.
     */
    private void saveFileName(String fileName) {
        this.fileName = fileName;
        setDisplayValue(fileName);
    }

    public void clearSelection() {
        //if field is already blank then do nothing
        if (isBlankValue(fileName)) {
            return;
        }

        // Data is removed before the listener hears of it. Setting fileName to "" afterwards makes
        // a second clear return early, so fileCleared fires once.
        controlInstance.getControlStorage().removeData(propertyID);
        fileFieldUIElementDescription.getFileFieldListener().fileCleared(controlInstance);
        saveFileName("");
    }

    private boolean isBlankValue(String value) {
        return (value == null) || "".equals(value);
    }

    private void setDisplayValue(String resourceName) {
        if (resourceName == null) {
            resourceName = "";
        } else {
            int indexOfSlash = resourceName.lastIndexOf('/');  //todo: need to support windows '\ ' as well?
            if (indexOfSlash != -1) {
                // Only the part after the last '/' is shown, so "res/img/a.png" shows "a.png".
                resourceName = resourceName.substring(indexOfSlash + 1);
            }
        }

        pathField.setText(resourceName);
    }

    @Override
    public void editorIsAboutToClose() {
    }

    @Override
    public boolean equals(Object that) {
        // Reflection-based equals and hashCode compare all non-static fields, including the Swing
        // components.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
