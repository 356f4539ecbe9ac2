package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTable;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTableModel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.TableModelEvent;

//-----------------------------------------------------

/**
 * Delete Layer Button Listener-ActionListener for "delete layer button".
 *
 */
class DeleteLayerButtonListener implements ActionListener
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private LayersTableModel model;
	private LayersTable table;
	private LayersToolProperties layersToolProperties;
	private Component parent;
	private LanguageInfo languageInfo;
	private ChooseLayerDialog chooseLayerDialog;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	/**
	 * Constructor for Delete Button Listener
	 * @param model Layers Table Model
	 * @param table Layers Table
	 * @param layersToolPropertiesParent Layers Tool Panel
	 * @param parent Parent component
	 * @param chooseLayerDialog Choose layer dialog to use
	 * @param languageInfo Language information
	 */
	public DeleteLayerButtonListener(LayersTableModel model, LayersTable table, LayersToolProperties layersToolPropertiesParent,
									 Component parent, ChooseLayerDialog chooseLayerDialog, LanguageInfo languageInfo)
	{
		this.model = model;
		this.table = table;
		this.layersToolProperties = layersToolPropertiesParent;
		this.parent = parent;
		this.languageInfo = languageInfo;
		this.chooseLayerDialog = chooseLayerDialog;
	}

	/**
	 * Called when the user presses the delete layer button.
	 * @param actionEvent Action event
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		int selectedRow = table.getSelectedRow();
		if (selectedRow != -1)
		{
			Layer layerToDelete = model.getLayerAt(selectedRow);
			if (layerToDelete != null)
			{
				// Captured before removal, because the row index no longer refers to this layer
				// afterwards.
				boolean deletingActiveRow = model.isActiveLayer(selectedRow);
				chooseLayerDialog.setDisplayMessages("delete-layer-title", "delete-layer-message");
				// A layer with no controls is removed directly; otherwise the user must pick a
				// layer to receive its controls, and cancelling leaves everything unchanged.
				if (layerToDelete.getControls().isEmpty())
				{
					model.removeLayer(layerToDelete);
					afterDelete(selectedRow, deletingActiveRow);
				}
				else if (chooseLayerDialog.selectionConfirmed(model.getAllLayers(), layerToDelete))
				{
					// The chosen layer may be null if no other layer exists.
					model.mergeRemoveLayer(layerToDelete, chooseLayerDialog.getChosenLayer());
					afterDelete(selectedRow, deletingActiveRow);
				}
			}
		}
	}

	/**
	 * Restores the selection after a deletion, and passes the active role on to the new selection
	 * when the deleted layer held it.
	 */
	private void afterDelete(int selectedRow, boolean deletingActiveRow)
	{
		layersToolProperties.enableDeleteButton();
		table.tableChanged(new TableModelEvent(model, table.getSelectedRow(), table.getSelectedRow(), table.getSelectedColumn(), TableModelEvent.DELETE));
		// With no rows left there is nothing to select and no layer to take the active role.
		if (table.getRowCount() == 0)
			return;
		// Clamps to the last row when the deleted row was at the end: with 3 rows left and row 3
		// deleted, row 2 is selected.
		int newRowSelection = selectedRow >= table.getRowCount() ? table.getRowCount() - 1 : selectedRow;
		// The clamped row may not itself be a layer row, so selection moves to its parent layer's
		// row.
		int newLayerSelection = model.getParentLayerIndex(newRowSelection);
		table.setRowSelectionInterval(newLayerSelection, newLayerSelection);
		if (deletingActiveRow)
			model.makeActiveLayer(newLayerSelection);
	}
}
