package com.callazo.green.common.dluux.element;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class RadioGroupPanel extends JPanel {

    private ButtonGroup group = null;

    public RadioGroupPanel()
    {
        super();
        this.group = new ButtonGroup();
    }

    public ButtonGroup getButtonGroup()
    {
        return this.group;
    }

    /**
     * This overrides only the single-argument add. Radio buttons added through other add overloads
     * bypass the group, so they are not mutually exclusive.
     */
    public Component add(Component comp)
    {
        super.add(comp);

        // If this is an instance of a radio button, then add
        // this radio button to a ButtonGroup which forces
        // the radio buttons to perform like a radio button set.
        // Only one radio button in this set can be selected at
        // any given time.
        if (comp instanceof JRadioButton)
        {
            this.group.add((AbstractButton)comp);
        }

        return comp;
    }
}
