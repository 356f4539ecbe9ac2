package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.utility.OptionDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

//-----------------------------------------------------

/**
 * Provides a dialog panel for choosing one layer out of a list. Supports a
 * pre-set list and excluded choice options.
 *
 */
public class ChooseLayerDialog
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Constants
	private static final Layer NO_EXCLUSION = null;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private Layer chosenLayer;
	private String title;
	private String message;
	private Component parent;
	private LanguageInfo languageInfo;
	private OptionDialog optionDialog;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	/**
	 * Create a small dialog that lets the user select which layer they want.
	 *
	 * @param parent       The parent component of this dialog
	 * @param languageInfo Language information
	 */
	public ChooseLayerDialog(Component parent, LanguageInfo languageInfo)
	{
		this.parent = parent;
		this.languageInfo = languageInfo;
		optionDialog = new OptionDialog(parent);
	}

	/**
	 * Use this method to set up the language specific text
	 * to display in the dialog panel
	 *
	 * @param titleKey   Text key for dialog title
	 * @param messageKey Text key for dialog message
	 */
	public void setDisplayMessages(String titleKey, String messageKey)
	{
		// Must be called before selectionConfirmed, otherwise title and message are null.
		title = languageInfo.getText(titleKey);
		message = languageInfo.getText(messageKey);
	}

	/**
	 * Return the layer that was chosen, if any
	 * @return chosen layer
	 */
	public Layer getChosenLayer()
	{
		return chosenLayer;
	}

	/**
	 * Method that displays the dialog panel, returning true if an Ok
	 * was chosen, false if canceled. Use get Chosen Layer to get the
	 * chosen Layer reference. Chosen layer would be null if there are
	 * no layers to choose from.
	 *
	 * @param layers  Layers to display in the panel
	 * @return true for confirm selection, false for cancel
	 */
	public boolean selectionConfirmed(List<Layer> layers)
	{
		// NO_EXCLUSION is null, and no layer equals null, so every layer is offered.
		return selectionConfirmed(layers, NO_EXCLUSION);
	}

	/**
	 * Method that displays the dialog panel, returning true if an Ok
	 * was chosen, false if canceled. Use get Chosen Layer to get the
	 * chosen Layer reference. Chosen layer would be null if there are
	 * no layers to choose from.
	 *
	 * @param layerToExclude A layer to exclude from the list of choices.
	 * @param layers  Layers to display in the panel
	 * @return true for confirm selection, false for cancel
	 */
	public boolean selectionConfirmed(List<Layer> layers, Layer layerToExclude)
	{
		// Cleared first so a cancelled dialog never leaves the previous choice visible through
		// getChosenLayer.
		chosenLayer = null;
		SelectLayerDialogPanel layerPanel = new SelectLayerDialogPanel(validLayerChoices(layers, layerToExclude), message);
		if (optionDialog.showOkCancelDialog(parent, layerPanel, title) == JOptionPane.OK_OPTION)
		{
			// This may be null when every layer was excluded and the combo box is empty, even
			// though true is returned.
			chosenLayer = layerPanel.selectedLayer();
			return true;
		}
		return false;
	}

	/**
	 * Create a list of classes which can be used by the JComboBox used in the dialog
	 * @param layers Layers for the dialog
	 * @param layerToExclude Layer to exclude
	 * @return an Array of SelectLayerAdapters
	 */
	private SelectLayerAdapter[] validLayerChoices(List<Layer> layers, Layer layerToExclude)
	{
		List<SelectLayerAdapter> validLayers = new ArrayList<>();
		for (Layer layer : layers)
			if (!layer.equals(layerToExclude))
				validLayers.add(new SelectLayerAdapter(layer));
		// An empty list gives an empty array rather than null.
		return validLayers.toArray(new SelectLayerAdapter[0]);
	}
}
