package com.callazo.logicbuilder.userinterface.pmt;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * This class is the base class for anything that needs to render tables.  This can be the main view table or class for tabbed views
 */
public abstract class AbstractTableRenderer implements TableCellRenderer {
    // use the look and feel for colors used in the tables
    protected Color selectionBackground = UIManager.getColor("Table.selectionBackground");
    protected Color selectionForeground = UIManager.getColor("Table.selectionForeground");

    /**
     * This will set the background and foreground of the component.
     * If the row is selected, the background of the cell is set to the selection color used in the table.
     * If the cell is not editable then foreground color will be set to grey.
     *
     * @param table      Reference to the table.
     * @param isSelected This is true if the cell is selected by the table.
     * @param component  Reference to the component.
     * @param canEdit    Set to true if the cell can be editable
     */
    protected void applyStyle(JTable table, boolean isSelected, JComponent component, boolean canEdit) {
        // Unselected cells take the table's own background; the overload below lets a caller give
        // another colour.
        applyStyle(table, isSelected, component, canEdit, table.getBackground());
    }

    protected void applyStyle(JTable table, boolean isSelected, JComponent component, boolean canEdit, Color backgroundColor) {

        // Opaque is needed or the background set below is not painted.
        component.setOpaque(true);

        Color foreGroundColor;

        // Selection colours are read from the look and feel once, when the renderer is created.
        if (isSelected) {
            foreGroundColor = selectionForeground;
            component.setBackground(selectionBackground);
        } else {
            foreGroundColor = table.getForeground();
            component.setBackground(backgroundColor);
        }
        // Non-editable cells are grey even when selected, so the selection foreground never
        // applies to them.
        if (canEdit)
            component.setForeground(foreGroundColor);
        else
            component.setForeground(Color.GRAY);

        // add a small gap at edges of cell... so its not too busy
        component.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    }
}
