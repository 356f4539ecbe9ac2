/*
 * Sizes table columns to their rendered content. For each column, the header renderer and the cell
 * renderer of every row are measured, and the widest result plus a fixed margin becomes the
 * column's preferred width.
 */
package com.callazo.green.toolscommon.utility.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Helpers for Swing tables.
 */
public class TableUtility
{
    /**
     * Added to the widest measured width, so content does not touch the cell edges.
     */
    private static final int CELL_MARGIN = 8;

    private TableUtility()
    {
    }

    /**
     * Gives every column the preferred width of its widest value or of its header, whichever is
     * wider, as drawn by the table's renderers.
     */
    public static void sizeTableColumnsToFitLargestValues(JTable table)
    {
        TableColumnModel columnModel = table.getColumnModel();
        // Column numbers here are view indexes, which is what getColumn, getCellRenderer and
        // prepareRenderer all expect.
        for (int column = 0; column < columnModel.getColumnCount(); column++)
        {
            TableColumn tableColumn = columnModel.getColumn(column);
            int width = headerWidth(table, tableColumn, column);
            for (int row = 0; row < table.getRowCount(); row++)
            {
                TableCellRenderer renderer = table.getCellRenderer(row, column);
                // prepareRenderer fills the renderer with the cell's real value, so its preferred
                // size matches what would be drawn. The cost grows with rows times columns.
                Component component = table.prepareRenderer(renderer, row, column);
                width = Math.max(width, component.getPreferredSize().width);
            }
            // Example: a header 90 wide and a widest cell 120 wide give a preferred width of 128.
            tableColumn.setPreferredWidth(width + CELL_MARGIN);
        }
    }

    private static int headerWidth(JTable table, TableColumn tableColumn, int column)
    {
        // A header renderer set on the column takes precedence over the header's default renderer.
        TableCellRenderer renderer = tableColumn.getHeaderRenderer();
        if (renderer == null && table.getTableHeader() != null)
            renderer = table.getTableHeader().getDefaultRenderer();
        // With no header and no renderer of its own, the header counts as 0 and only the cells
        // decide the width.
        if (renderer == null)
            return 0;
        // Row -1 is passed because the header has no row.
        Component component = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
        return component.getPreferredSize().width;
    }
}
