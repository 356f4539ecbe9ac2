/*
 * Builds a small form with a background colour swatch and its change button, a border-enabled
 * check box, and optionally a border colour swatch with its own button. createColorPanel must run
 * before any other method, since it creates the swatches, check box and colour list that the
 * getters, setters and listener methods read. The background colour is kept as the swatch panel's
 * background, which ColorChangeListener sets when a choice is confirmed with OK. Listeners added
 * through addValueChangeListener hear swatch changes as property changes and check box clicks as
 * actions.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.color.ColorSwatchProvider;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * A panel used to display background within Touch View related editors
 */
public class BackgroundAndBorderPanel {

	/**
	 * Each createColorPanel call replaces these. The border swatch and button join the form only
	 * when showBorderColor is true.
	 */
	ColorSwatchPanel borderColorPanel;
	JButton borderColorButton;
	JCheckBox useBorderCheckBox;
	ColorSwatchPanel backgroundColorPanel;
	ColorChangeListener backgroundColorListener;
	/**
	 * This is the same list reference the background ColorChangeListener keeps and hands to each
	 * new chooser panel, so setAllowTransparentBackground changes what the next dialog offers.
	 */
	List<ColorSwatchProvider> backgroundColors;

	public Color getBackgroundColor() {
		return backgroundColorPanel.getBackground();
	}

	public void setBackgroundColor(Color backgroundColor) {
		backgroundColorPanel.setBackground(backgroundColor);
	}

	public boolean isBorderEnabled() {
		return useBorderCheckBox.isSelected();
	}

	public void setBorderEnabled(boolean enabled) {
		useBorderCheckBox.setSelected(enabled);
	}

	public JPanel createColorPanel(LanguageInfo languageInfo) {
		return createColorPanel(false, languageInfo);
	}

	public JPanel createColorPanel(boolean showBorderColor, LanguageInfo languageInfo) {
		borderColorPanel = new ColorSwatchPanel();
		borderColorButton = new JButton();
		useBorderCheckBox = new JCheckBox();
		backgroundColorPanel = new ColorSwatchPanel();

		JPanel controlPanel = new JPanel(new SpringLayout());

		JLabel borderLabel = new JLabel(languageInfo.getText("touchview.viewport.border-color"), SwingConstants.RIGHT);
		JLabel backgroundLabel = new JLabel(languageInfo.getText("touchview.viewport.background-color"), SwingConstants.RIGHT);
		JLabel useBorderLabel = new JLabel(languageInfo.getText("touchview.viewport.border-enabled"), SwingConstants.RIGHT);

		// Only in this case does the border button get a listener and sizing; otherwise it stays
		// blank and unwired, though updateControlState still toggles it.
		if (showBorderColor) {
			borderColorButton.setText(languageInfo.getText("touchview.viewport.change"));
			borderColorButton.addActionListener(new ColorChangeListener(borderColorPanel, borderColorButton, TouchViewColor.getForegroundColors(),
																		languageInfo.getText("touchview.viewport.choose-border-color")));
			sizeButton(borderColorButton);
			sizeColorSwatch(borderColorPanel);
		}

		JButton backgroundColorButton = new JButton();
		backgroundColorButton.setText(languageInfo.getText("touchview.viewport.change"));
		backgroundColors = getColorSwatchProviders();

		String text = languageInfo.getText("touchview.viewport.choose-background-color");
		backgroundColorListener = new ColorChangeListener(backgroundColorPanel,
			backgroundColorButton, 
			backgroundColors,
			text);
		
		backgroundColorButton.addActionListener(backgroundColorListener);
		sizeButton(backgroundColorButton);
		sizeColorSwatch(backgroundColorPanel);

		// Add order matters: the compact grid fills its cells row by row, three to a row.
		if (showBorderColor) {
			controlPanel.add(borderLabel);
			controlPanel.add(borderColorPanel);
			controlPanel.add(borderColorButton);
		}

		controlPanel.add(backgroundLabel);
		controlPanel.add(backgroundColorPanel);
		controlPanel.add(backgroundColorButton);

		controlPanel.add(useBorderLabel);
		controlPanel.add(useBorderCheckBox);

		// The border-enabled row holds only two components, so this placeholder fills its third
		// cell, capped at the swatch's maximum size.
		JPanel placeHolder = new JPanel();
		placeHolder.setMaximumSize(backgroundColorPanel.getMaximumSize());
		controlPanel.add(placeHolder);

		controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// With the border colour shown, 9 components fill 3 rows of 3; without it, 6 components
		// fill 2 rows of 3.
		int rows = showBorderColor ? 3 : 2;
		SpringUtilities.makeCompactGrid(controlPanel, rows, 3, 5, 5, 10, 10);
		return controlPanel;
	}

	/**
	 * This is a fully transparent colour, which ColorSwatchPanel draws as a tiled pattern. Being a
	 * single anonymous instance with identity equality, contains and remove find it only by this
	 * reference.
	 */
	private static final ColorSwatchProvider TRANSPARENT_COLOR = new ColorSwatchProvider() {
		public Color getColor() {
			return new Color(0, 0, 0, 0);
		}

		public String getDisplayName() {
			return "Transparent";
		}
	};

	/**
	 * backgroundColors is null until createColorPanel runs. The contains check keeps the entry
	 * from being added twice.
	 */
	public void setAllowTransparentBackground(boolean allow) {
		if (allow) {
			if (!backgroundColors.contains(TRANSPARENT_COLOR))
				backgroundColors.add(TRANSPARENT_COLOR);
		} else {
			backgroundColors.remove(TRANSPARENT_COLOR);
		}
	}

	public void updateControlState() {
		// The border button is enabled only while the border check box is ticked.
		borderColorButton.setEnabled(useBorderCheckBox.isSelected());
	}

	public void addValueChangeListener(BasicEditorAbstract.ValueChangeListener valueChangeListener) {
		// Only background colour and check box changes reach the listener; changes to the border
		// colour swatch are not wired to it.
		backgroundColorPanel.addPropertyChangeListener(valueChangeListener);
		useBorderCheckBox.addActionListener(valueChangeListener);
	}

	public void removeValueChangeListener(BasicEditorAbstract.ValueChangeListener valueChangeListener) {
		backgroundColorPanel.removePropertyChangeListener(valueChangeListener);
		useBorderCheckBox.removeActionListener(valueChangeListener);
	}

	private List<ColorSwatchProvider> getColorSwatchProviders() {
		List<ColorSwatchProvider> backgroundColors = TouchViewColor.getForegroundColors();
		return backgroundColors;
	}

	protected void sizeColorSwatch(ColorSwatchPanel borderColor) {
		// These are the same sizes that ColorSwatchPanel's constructor already sets.
		borderColor.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		borderColor.setPreferredSize(new Dimension(50,22));
		borderColor.setMaximumSize(new Dimension(50,22));
		borderColor.setMinimumSize(new Dimension(22,15));
	}

	protected void sizeButton(JButton button) {
		// Width is capped at 90 and may shrink to 0, while height is fixed at the standard
		// component height.
		button.setMaximumSize(new Dimension(90, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
		button.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
	}

}
