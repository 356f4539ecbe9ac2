package com.callazo.green.toolscommon.properties.swing.fields.radiobutton;

import javax.swing.ButtonGroup;

/**
 * Makes the radio buttons of editor fields exclude one another.
 */
public class RadioButtonEditorFieldGroup
{
    private final ButtonGroup buttonGroup = new ButtonGroup();

    public void add(BooleanRadioButtonSwingEditorField field)
    {
        // A ButtonGroup allows one selected button at a time, so picking one deselects its
        // partner.
        buttonGroup.add(field.getRadioButton());
    }

    public void remove(BooleanRadioButtonSwingEditorField field)
    {
        buttonGroup.remove(field.getRadioButton());
    }
}
