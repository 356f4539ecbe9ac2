/*
 * Opens the conditional-editing window for the layer in the table's selected row when the
 * show/hide condition button fires. One LayersConditionalWindowInteraction is built at
 * construction and, on each click, is pointed at the active graphic view and the selected layer
 * before it is handed to a new EditConditionalWindow. The window's edits reach the layer through
 * that interaction object.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.graphical.EditConditionalWindow;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTable;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTableModel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

///////////////////////////////////////////////////////////////

/**
 * ActionListener for the Show/Hide Condition button.
 *
 */
class AddLayerShowHideConditionButtonListener implements ActionListener
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private LayersTableModel model;
	private LayersTable table;
	private ViewDirector viewDirector;
	private Component parent;
	private LanguageInfo languageInfo;
	/**
	 * Shared by every click; setLayer replaces its view and layer each time, so it follows the
	 * most recent selection.
	 */
	private LayersConditionalWindowInteraction layersConditionalWindowInteraction;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	/**
	 * Create the AddLayerShowHideConditionButtonListener
	 * @param model Layers table model
	 * @param table Layers table
	 * @param actuatorsDirector Actuators director
	 * @param viewDirector View director
	 * @param parent Parent component
	 * @param languageInfo Language information
	 */
	public AddLayerShowHideConditionButtonListener(LayersTableModel model, LayersTable table,
										 ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, Component parent,
										 LanguageInfo languageInfo)
	{
		this.model = model;
		this.table = table;
		this.viewDirector = viewDirector;
		this.parent = parent;
		this.languageInfo = languageInfo;
		// The actuators director is needed only to build this object, so it is not kept as a
		// field.
		layersConditionalWindowInteraction = new LayersConditionalWindowInteraction(actuatorsDirector);
	}

	/**
	 * Called when show/hide condition button is clicked.
	 * @param e Action Event
	 */
	public void actionPerformed(ActionEvent e)
	{
		int selectedRow = table.getSelectedRow();
		// A value of -1 means no row is selected, and the click then does nothing.
		if (selectedRow != -1)
		{
			Layer layerForConditional = model.getLayerAt(selectedRow);
			// The model can return null for a row that holds no layer, and then no window opens.
			if (layerForConditional != null)
			{
				EditConditionalWindow editConditionalWindow = new EditConditionalWindow(languageInfo,HelpLinks.HELP_LINK_21);
				// setLayer must run before show, so the window reads this layer's conditional in
				// this view.
				GraphicView graphicView = (GraphicView) viewDirector.getActiveView();
				layersConditionalWindowInteraction.setLayer(graphicView, layerForConditional);
				editConditionalWindow.show(parent, layersConditionalWindowInteraction);
			}
		}
	}
}
