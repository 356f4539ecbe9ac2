package com.callazo.logicbuilder.userinterface.graphical.properties;

import java.awt.Color;

/**
 * Interface that allows external users to interact with:
 *   the editor and the definition in various ways:
 */
public interface EditorDefinitionUIComponent {
    /**
     * Set all user components so they can or can't be edited.
     */
    public void setEditable(boolean editable);

    /**
     * Sets the component into definition selection mode.
     */
    public void setDefinitionMode(SelectionListener selectionListener);

    /**
     * Allows the component to perform clean-up work when the last edit target has been selected
     */
    public void finished();

    /**
     * Highlight this field as a target or dependency.
     */
    public void highlight(boolean highlight, Color color);
}
