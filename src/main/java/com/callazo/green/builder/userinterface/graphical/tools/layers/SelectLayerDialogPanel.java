/*
 * Builds the body of the layer-choice dialog, a message label over a combo box of adapters for the
 * candidate layers, and reports the layer behind the current combo choice. ChooseLayerDialog
 * creates a new panel each time it shows the dialog, places the panel in an OK/Cancel dialog and
 * reads selectedLayer only after OK.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.view.layer.Layer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

//---------------------------------------------------------------------

/**
 * Select Layer Dialog Panel provides the functionality
 * for choosing which layer to move deleted layer components
 * to.  Provides the GUI panel and method to return chosen
 * Layer.
 *
 */
public class SelectLayerDialogPanel
		extends JPanel
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private JComboBox<SelectLayerAdapter> layersCombo;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	//--------------------------------------------------------------------------------------------------------------
	public SelectLayerDialogPanel(SelectLayerAdapter[] layers, String message) {
		layersCombo = new JComboBox<>();
		layersCombo.removeAllItems();
		// The combo model holds the given array; DefaultComboBoxModel selects the first item when
		// the array is non-empty, so one layer is chosen by default, while an empty array leaves
		// nothing selected.
		layersCombo.setModel(new DefaultComboBoxModel<>(layers));
		createPanel(message);
	}

	//--------------------------------------------------------------------------------------------------------------
	public Layer selectedLayer()
	{
		// The cast holds because the combo model is filled only with SelectLayerAdapter items.
		SelectLayerAdapter selected = (SelectLayerAdapter)layersCombo.getSelectedItem();
		// No selection when there are no layers to choose from
		return selected != null ? selected.getLayer() : null;
	}

	//--------------------------------------------------------------------------------------------------------------
	private void createPanel(String message) {
		// Vertical stack: label row, a 10-pixel gap, combo row, and a 5-pixel gap at the bottom.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(createLabelPanel(message));
		this.add(Box.createVerticalStrut(10));
		this.add(createComboPanel(layersCombo));
		this.add(Box.createVerticalStrut(5));
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	private JPanel createComboPanel(JComboBox<SelectLayerAdapter> layersCombo)
	{
		JPanel comboPanel = new JPanel();
		comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
		comboPanel.add(layersCombo);
		return comboPanel;
	}

	//--------------------------------------------------------------------------------------------------------------
	private JPanel createLabelPanel(String message)
	{
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(new JLabel(message));
		// Glue after the label keeps it at the left edge of its row.
		labelPanel.add(Box.createHorizontalGlue());
		return labelPanel;
	}
}
