package com.callazo.green.common.dluux;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * What a Dluux user interface (Swing controls built from a Dluux XML document) asks of the
 * application that shows it: texts, property values, validation, lists and file choices.
 */
public interface DluuxInteraction
{
    /**
     * @return the application's text for the resource key, or null if it has none
     */
    public String lookupText(String resourceKey);

    /**
     * Runs the application's named validation on a value.
     */
    public ValidationResult validate(String validationName, String value);

    /**
     * @return the value of the property with the id, or null
     */
    public String getPropertyValue(String id);

    /**
     * Values are passed as strings, so numbers and booleans arrive in their text form.
     */
    public void setPropertyValue(String id, String value);

    /**
     * Told each time a control becomes invalid.
     */
    public void addToInvalidControlsList();

    /**
     * Told each time an invalid control becomes valid again.
     */
    public void removeFromInvalidControlsList();

    /**
     * @return the popup menu with the id, or null
     */
    public JPopupMenu getPopupMenu(String popupId);

    /**
     * @param type the control's resource-locator
     * @return the items of a drop down list, TitleValuePairs
     */
    public List getComboBoxItems(String id, String type);

    /**
     * @return the value to show for a file path when the path is hidden
     */
    public String getFileWithoutPath(String value);

    /**
     * Told that the user chose a file; may change the path that is kept.
     *
     * @return the path to keep
     */
    public String fileSelectionChanged(String id, String selectedFilePath);

    /**
     * @return false if the application chooses the file itself (through determineFile)
     */
    public boolean dluuxShouldDetermineFile(String id);

    /**
     * Lets the application choose a file.
     *
     * @return the chosen file, or null if cancelled
     */
    public File determineFile(String id, List fileFilters, Component parentWindow);

    /**
     * @return the directory a file chooser starts in
     */
    public File getIntialFileDirectory(String id);
}
