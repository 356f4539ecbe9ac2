package com.callazo.green.config.ui.properties;

import com.callazo.green.config.foundation.properties.fields.AbstractControlProgramField;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;
import java.awt.Font;

/**
 * Draws the entries of a control program list. A phantom control program (a name with no
 * control program file behind it yet) is shown in italics with a tool tip saying so.
 */
public class ControlProgramRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The renderer is reused for every cell, so the tool tip is cleared each time; otherwise a
        // phantom entry's tip would stay on later cells. The superclass call resets the font the
        // same way.
        setToolTipText(null);
        if (value instanceof AbstractControlProgramField.ControlProgramChoice)
        {
            AbstractControlProgramField.ControlProgramChoice choice = (AbstractControlProgramField.ControlProgramChoice) value;
            // A null name shows as empty instead of as "null".
            setText(choice.getControlProgramName() == null ? "" : choice.getControlProgramName());
            if (choice.isPhantom())
            {
                setFont(getFont().deriveFont(Font.ITALIC));
                setToolTipText("No control program file is attached yet");
            }
        }
        return this;
    }
}
