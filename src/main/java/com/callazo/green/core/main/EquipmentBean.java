package com.callazo.green.core.main;

/**
 * Describes one piece of equipment by its file, optional view file and display name.
 */
public interface EquipmentBean {
    /**
     * The file for this piece of equipment.
     * @return path to the file
     */
    String getFileName();

    /**
     * The view file, if relevant
     * @return file name or null if there is no view file
     */
    String getViewFileName();

    /**
     * The display name the view will use at this point in the tree
     * @return string to be used for display
     */
    String getDisplayName();
}
