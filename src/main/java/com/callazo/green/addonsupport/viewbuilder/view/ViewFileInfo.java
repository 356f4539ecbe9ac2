package com.callazo.green.addonsupport.viewbuilder.view;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

/**
 * Read-only summary of one saved view file, as returned by the reader.
 */
public interface ViewFileInfo {
    /**
     * Controls may be subtypes such as static text, color map or unknown control info.
     */
    List<ControlInfo> getControls();

    List<LocalVariable> getLocalVariables();

    Dimension getTargetSize();

    Color getBackgroundColor();

    /**
     * Returns the category used on the action menu.
     * @return the action category
     */
    String getActionCategory();

    /**
     * Returns the display name of the view.
     * @return the display name
     */
    String getDisplayName();
}
