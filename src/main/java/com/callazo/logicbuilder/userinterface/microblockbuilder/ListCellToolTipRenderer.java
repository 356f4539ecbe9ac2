package com.callazo.logicbuilder.userinterface.microblockbuilder;

import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List renderer that also shows each item's text as its tool tip, so entries too long for the
 * list can still be read.
 */
public class ListCellToolTipRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The default renderer is itself a JLabel.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Set to null for a null value, because the same label is reused for every cell and would
        // otherwise keep the last tip.
        label.setToolTipText(value == null ? null : value.toString());
        return label;
    }
}
