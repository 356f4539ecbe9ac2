package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import javax.swing.JComponent;

/**
 * General interface that allows external code to interact with displayed fields.
 */
public interface DisplayedFieldUIComponent extends DisplayedField.DisplayedFieldUIInteraction, EditorDefinitionUIComponent {
    /**
     * Called before the component is used, so that it can build its UI.
     */
    public void initialize();

    public void setDisplayedField(DisplayedField displayedField);
    public DisplayedField getDisplayedField();

    /**
     * The Swing component that is placed into the editor layout.
     */
    public JComponent getComponent();

    /**
     * Allows the component to perform clean-up work when the last edit target has been selected
     */
    @Override
    public void finished();
}
