package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTable;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.TableModelEvent;

//-----------------------------------------------------

/**
 * Add Layer Button Listener-ActionListener for "add layer button".
 *
 */
class AddLayerButtonListener implements ActionListener
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private LayersTableModel model;
	private LayersTable table;
	private LayersToolProperties layersToolProperties;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	/**
	 * Create a Add button listener
	 * @param model Layers table model
	 * @param table Layers table
	 * @param layersToolPropertiesParent Layer Tool Panel
	 */
	public AddLayerButtonListener(LayersTableModel model, LayersTable table, LayersToolProperties layersToolPropertiesParent)
	{
		this.model = model;
		this.table = table;
		this.layersToolProperties = layersToolPropertiesParent;
	}

	/**
	 * Called when user clicks the add layer button
	 * @param actionEvent Action event object
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		// The layer is created before the delete button is re-evaluated, so the button sees the
		// new count; with two or more layers deletion becomes possible.
		model.createLayer();
		layersToolProperties.enableDeleteButton();
		// The event range uses the row selected before the new one is chosen; getSelectedRow is -1
		// when nothing is selected.
		table.tableChanged(new TableModelEvent(model, table.getSelectedRow(), table.getSelectedRow(), table.getSelectedColumn(), TableModelEvent.INSERT));
		// Selection moves to the last row, which is where the new layer is expected to appear, and
		// the scroll below follows that selection.
		table.getSelectionModel().setSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
		table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), true));
	}
}
