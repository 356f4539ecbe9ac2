/*
 * Commits a finished name edit by trimming the text, passing a non-empty name to the model for the
 * selected row, and then selecting that row again.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

class LayersTableNameCellEditorListener implements CellEditorListener
{
    private LayersTable layersTable;

    public LayersTableNameCellEditorListener(LayersTable layersTable)
    {
        this.layersTable = layersTable;
    }

    @Override
    public void editingStopped(ChangeEvent event)
    {
        int row = layersTable.getSelectedRow();
        String value = ((CellEditor) event.getSource()).getCellEditorValue().toString();
        value = value.trim();
        // Blank or whitespace-only input is dropped, so the old name stays.
        if (!value.isEmpty())
        {
            layersTable.getLayersTableModel().changeName(row, value);
        }

        layersTable.repaint();
        // A rename fires a full data change, which clears the JTable selection, so the row is
        // selected again here.
        layersTable.getSelectionModel().setSelectionInterval(row, row);
    }

    @Override
    public void editingCanceled(ChangeEvent event)
    {
        //nothing to do
    }
}
