/*
 * Handles a button press by opening a modal colour chooser that starts at the colour panel's
 * current background and offers only a swatch panel built from the given colours. The dialog's OK
 * and Cancel listeners set applyChange. Because the dialog is modal, actionPerformed reads that
 * flag after setVisible returns, and only after OK is the chosen colour written to the colour
 * panel's background. The flag is then cleared so the next press starts fresh.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.viewbuilder.touchview.foundation.view.color.ColorSwatchProvider;
import com.callazo.viewbuilder.touchview.userinterface.editors.color.SwatchColorChooserPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class ColorChangeListener implements ActionListener {
		
		private JPanel colorPanel;
		private JButton parentButton;
		private String title;
		private List<ColorSwatchProvider> colorSwatchProviders;
		/**
		 * Only the OK listener sets this to true. Closing the dialog by Cancel or the window frame
		 * leaves it false, so the old colour stays.
		 */
		private boolean applyChange = false;

		public ColorChangeListener(JPanel colorPanel, 
								   JButton parentButton, 
								   List<ColorSwatchProvider> colors,
								   String title) {
			this.colorPanel = colorPanel;
			this.parentButton = parentButton;
			this.colorSwatchProviders = colors;
			this.title = title;
		}

		public void actionPerformed(ActionEvent e) {
			JColorChooser colorChooser = new JColorChooser(colorPanel.getBackground());
			
			// Removing the standard chooser panels leaves the swatch panel as the only way to
			// pick, which limits choices to the providers' colours.
			AbstractColorChooserPanel[] chooserPanels = colorChooser.getChooserPanels();
			for (AbstractColorChooserPanel chooserPanel : chooserPanels) {
				colorChooser.removeChooserPanel(chooserPanel);
			}
			colorChooser.addChooserPanel(new SwatchColorChooserPanel(colorSwatchProviders));
			
			// Passing true makes the dialog modal and places it relative to the parent button.
			JDialog colorChooserDialog = JColorChooser.createDialog(parentButton, title, true, colorChooser,
																	new OkButtonListener(),
																	new CancelButtonListener());
			/**
			 * Show the modal dialog and get the value from the
			 * editor when the user presses the Ok button.
			 */
			colorChooserDialog.setVisible(true);
			if(applyChange) {
				Color chosenColor = colorChooser.getColor();
				colorPanel.setBackground(chosenColor);
			}
			applyChange = false;
		}

		private class OkButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				applyChange = true;
			}
		}

		private class CancelButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				applyChange = false;
			}
		}


	}
