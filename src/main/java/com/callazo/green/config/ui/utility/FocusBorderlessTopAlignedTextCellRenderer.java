package com.callazo.green.config.ui.utility;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.Component;

/**
 * Table cell renderer for one line of text placed at the top of the cell (so it lines up with
 * the first line of taller wrapped cells in the same row), and with no focus border.
 */
public class FocusBorderlessTopAlignedTextCellRenderer extends DefaultTableCellRenderer
{
    /**
     * The alignment is set once here and again on every render.
     */
    public FocusBorderlessTopAlignedTextCellRenderer()
    {
        setVerticalAlignment(SwingConstants.TOP);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Passing false for hasFocus keeps the default renderer from drawing its focus border on
        // the focused cell.
        super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        // Set again on each call so the shared label stays top-aligned for every cell it paints.
        setVerticalAlignment(SwingConstants.TOP);
        return this;
    }
}
