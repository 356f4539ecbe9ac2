/*
 * Turns mouse presses on the layers table into model actions: it finds the clicked cell, lets the
 * model act on it and rebuild its rows, then selects the row and tells each registered listener.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LayersTableMouseAdapter extends MouseAdapter
{
    private LayersTable layersTable;

    public LayersTableMouseAdapter(LayersTable layersTable)
    {
        this.layersTable = layersTable;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        int row = layersTable.rowAtPoint(e.getPoint());
        // rowAtPoint returns -1 below the last row, so such a click is not passed
        // to the model.
        if(row >= 0 && row < layersTable.getRowCount())
        {
            int col = layersTable.columnAtPoint(e.getPoint());
            layersTable.getLayersTableModel().handleMousePressed(row, col);
            // The model rebuilds its rows on each press, so collapsing a layer's controls can
            // shrink the table below the clicked row.
            if(row < layersTable.getRowCount())
            {
                layersTable.setRowSelectionInterval(row, row);
                for(LayersTableListener listener : layersTable.getListeners())
                {
                    listener.rowSelected(row, layersTable.getRowCount());
                }
            }
            layersTable.repaint();
        }
        super.mousePressed(e);
    }
}
