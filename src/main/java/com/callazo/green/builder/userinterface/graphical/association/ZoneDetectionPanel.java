/*
 * Lets the user pick one of two zone detection modes, either fill colors with a list of ignored
 * colors or border colors with a list of border colors, and edit each list. It can also mark the
 * chosen mode as the saved default and reset both lists to their default colors. The constructor
 * builds the widgets and then applies the localized texts. A caller must then call initialize,
 * which loads the lists and mode and reads the saved default. Clicks on either radio button go
 * through one shared listener that enables only the matching color picker and refreshes the
 * make-default checkbox. closing(true) saves the selected mode only when that checkbox is ticked.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.BorderColors;
import com.callazo.green.builder.foundation.association.IgnoredColors;
import com.callazo.green.builder.foundation.association.ZoneDetectionType;
import com.callazo.green.common.foundation.color.ColorList;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.color.ColorListPickerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ZoneDetectionPanel extends JPanel implements InternationalizationObserver
{
	public ZoneDetectionPanel(LanguageInfo languageInfo)
	{
		// The language lookup must be stored before init, because init reads label texts through
		// it.
		this.languageInfo = languageInfo;

		init();

		// This runs after init because it dereferences the picker and radio button fields that
		// init creates.
		initResources();
	}

	/**
	 * Call this after construction and before each showing, so the panel reflects the caller's
	 * lists and mode.
	 */
	public void initialize(ColorList ignoredColors, ColorList borderColors, ZoneDetectionType currentZoneDetectionType)
	{
		setIgnoredColors(ignoredColors);
		setBorderColors(borderColors);
		setZoneDetectionType(currentZoneDetectionType);
		// setZoneDetectionType above already refreshed the checkbox, but it compared against the
		// old default (null on the first call), so the default is read here and the checkbox is
		// refreshed again on the next line.
		currentDefaultType = ZoneDetectionType.restore();
		enableOptionsAppropriately();
		updateMakeDefaultCheckBox();
	}

	private void init()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel typePanel = new JPanel();
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));

		// Detect zone by header
		JPanel detectZoneByHeaderPanel = new JPanel();
		detectZoneByHeaderPanel.setLayout(new BoxLayout(detectZoneByHeaderPanel, BoxLayout.X_AXIS));

		JLabel detectZoneByHeaderLabel = new JLabel(languageInfo.getText("image-association.zone-detection.detect-zone-by-header.name"));
		detectZoneByHeaderPanel.add(detectZoneByHeaderLabel);
		detectZoneByHeaderPanel.add(Box.createHorizontalGlue());

		add(detectZoneByHeaderPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));

		// Radio buttons for selecting the ZoneDetectionType
		buttonGroup = new ButtonGroup();

		// Fill colors
		fillColorRadioButton = new JRadioButton();
		// The listener field is set by its initializer before the constructor body runs, so it is
		// non-null here.
		fillColorRadioButton.addActionListener(myTypeActionListener);

		// Border colors
		borderColorRadioButton = new JRadioButton();
		borderColorRadioButton.addActionListener(myTypeActionListener);

		buttonGroup.add(fillColorRadioButton);
		buttonGroup.add(borderColorRadioButton);

		JPanel borderColorButtonPanel = new JPanel();
		borderColorButtonPanel.setLayout(new BoxLayout(borderColorButtonPanel, BoxLayout.X_AXIS));
		borderColorButtonPanel.add(borderColorRadioButton);
		borderColorButtonPanel.add(Box.createHorizontalGlue());

		JPanel borderColorsPanel = new JPanel();
		borderColorsPanel.setLayout(new BoxLayout(borderColorsPanel, BoxLayout.X_AXIS));

		// The border mode column ends up on the left of typePanel and the fill mode column on the
		// right, with the separator between them.
		borderColorListPickerPanel = new ColorListPickerPanel(languageInfo);
		borderColorListPickerPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("image-association.zone-detection.border-colors.name")));

		borderColorsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		borderColorsPanel.add(borderColorListPickerPanel);
		borderColorsPanel.add(Box.createHorizontalGlue());

		JPanel typeBorderColorPanel = new JPanel();
		typeBorderColorPanel.setLayout(new BoxLayout(typeBorderColorPanel, BoxLayout.Y_AXIS));
		typeBorderColorPanel.add(borderColorButtonPanel);
		typeBorderColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		typeBorderColorPanel.add(borderColorsPanel);
		typeBorderColorPanel.add(Box.createVerticalGlue());

		JPanel fillColorsButtonPanel = new JPanel();
		fillColorsButtonPanel.setLayout(new BoxLayout(fillColorsButtonPanel, BoxLayout.X_AXIS));
		fillColorsButtonPanel.add(fillColorRadioButton);
		fillColorsButtonPanel.add(Box.createHorizontalGlue());

		JPanel ignoredColorsPanel = new JPanel();
		ignoredColorsPanel.setLayout(new BoxLayout(ignoredColorsPanel, BoxLayout.X_AXIS));

		ignoredColorListPickerPanel = new ColorListPickerPanel(languageInfo);
		ignoredColorListPickerPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("image-association.zone-detection.ignored-colors.name")));

		ignoredColorsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		ignoredColorsPanel.add(ignoredColorListPickerPanel);
		ignoredColorsPanel.add(Box.createHorizontalGlue());

		JPanel typeFillColorPanel = new JPanel();
		typeFillColorPanel.setLayout(new BoxLayout(typeFillColorPanel, BoxLayout.Y_AXIS));
		typeFillColorPanel.add(fillColorsButtonPanel);
		typeFillColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		typeFillColorPanel.add(ignoredColorsPanel);
		typeFillColorPanel.add(Box.createVerticalGlue());

		// vertical separator
		JPanel separatorPanel = new JPanel();
		// Width is fixed at 1 pixel, while the unbounded maximum height lets BoxLayout stretch the
		// line to the height of the two columns.
		separatorPanel.setPreferredSize(new Dimension(1, 10));
		separatorPanel.setMaximumSize(new Dimension(1, Integer.MAX_VALUE));
		separatorPanel.setMinimumSize(new Dimension(1, 10));
		Color separatorColor = new Color(208, 208, 191);
		separatorPanel.setBorder(BorderFactory.createLineBorder(separatorColor));

		JPanel outterPanel = new JPanel(new BorderLayout());

		outterPanel.add(typePanel, BorderLayout.CENTER);

		// Restore default colors button
		Action restoreDefaultColorsAction = new AbstractAction("Restore Default Colors")
		{
			public void actionPerformed(ActionEvent e)
			{
				restoreDefaultColors();
			}
		};

		JButton restoreDefaultColorsButton = new JButton(restoreDefaultColorsAction);

		// make-default checkbox and restore button panel
		makeDefaultCheckbox = new JCheckBox(languageInfo.getText("make-default-zone-detection-type"));

		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));
		lowerPanel.add(makeDefaultCheckbox);
		lowerPanel.add(Box.createHorizontalGlue());
		lowerPanel.add(restoreDefaultColorsButton);
		lowerPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		outterPanel.add(lowerPanel, BorderLayout.SOUTH);

		typePanel.add(Box.createRigidArea(new Dimension(10, 0)));
		typePanel.add(typeBorderColorPanel);
		typePanel.add(Box.createRigidArea(new Dimension(7, 0)));
		typePanel.add(separatorPanel);
		typePanel.add(Box.createRigidArea(new Dimension(7, 0)));
		typePanel.add(typeFillColorPanel);

		add(outterPanel);

		// set the first selection
		fillColorRadioButton.setSelected(true);
		enableOptionsAppropriately();
	}

	/**
	 * Handles a user click on either radio button by re-applying the picker enable state and the
	 * checkbox state.
	 */
	private class TypeActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			enableOptionsAppropriately();
			updateMakeDefaultCheckBox();
		}
	}

	private TypeActionListener myTypeActionListener = new TypeActionListener();

	private JRadioButton fillColorRadioButton;
	private JRadioButton borderColorRadioButton;

	private ButtonGroup buttonGroup;

	private JCheckBox makeDefaultCheckbox;

	private LanguageInfo languageInfo;

	private ColorList borderColors;

	private ColorListPickerPanel borderColorListPickerPanel;
	private ColorListPickerPanel ignoredColorListPickerPanel;

	private ZoneDetectionType currentDefaultType; 
	
	/**
	 * Only the picker belonging to the selected mode is editable; the other keeps its colors but
	 * is disabled.
	 */
	private void enableOptionsAppropriately()
	{
		ignoredColorListPickerPanel.setEnabled(fillColorRadioButton.isSelected());
		borderColorListPickerPanel.setEnabled(borderColorRadioButton.isSelected());
	
	}

	/**
	 * When the selected mode already equals the saved default, the checkbox is ticked and
	 * disabled. Otherwise it is unticked and enabled. For example, with the default
	 * AlternatingZoneColors and the border button clicked, the box becomes enabled and clear.
	 */
	private void updateMakeDefaultCheckBox()
	{
		ZoneDetectionType type = getZoneDetectionType();
		boolean isDefaultType =  currentDefaultType == type;
		makeDefaultCheckbox.setEnabled(!isDefaultType);
		makeDefaultCheckbox.setSelected(isDefaultType);
	}

	/**
	 * Only the picker titles and radio texts are refreshed; the header label, checkbox and restore
	 * button keep the text set in init.
	 */
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		this.languageInfo = languageInfo;
		initResources();
	}

	private void setIgnoredColors(ColorList colors)
	{
		ignoredColorListPickerPanel.setColors(colors);
	}

	/**
	 * The picker's colors are wrapped in a new IgnoredColors, while getBorderColors returns the
	 * picker's list as it is.
	 */
	public IgnoredColors getIgnoredColors()
	{
		return new IgnoredColors(ignoredColorListPickerPanel.getColors());
	}

	private void setBorderColors(ColorList colors)
	{
		borderColorListPickerPanel.setColors(colors);
	}

	public ColorList getBorderColors()
	{
		return borderColorListPickerPanel.getColors();
	}

	private void setZoneDetectionType(ZoneDetectionType zoneDetectionType)
	{
		// With grouped buttons, the call passing true moves the selection; the call passing false
		// leaves a selected grouped button selected.
		fillColorRadioButton.setSelected(zoneDetectionType == ZoneDetectionType.AlternatingZoneColors);
		borderColorRadioButton.setSelected(zoneDetectionType == ZoneDetectionType.ZoneBorderColor);
		enableOptionsAppropriately();
		
		updateMakeDefaultCheckBox();
	}

	public ZoneDetectionType getZoneDetectionType()
	{
		// Any state where the fill button is not selected maps to ZoneBorderColor.
		if(fillColorRadioButton.isSelected())
			return ZoneDetectionType.AlternatingZoneColors;
		else
			return ZoneDetectionType.ZoneBorderColor;
	}

	/**
	 * Radio texts join the mode name and its description with two spaces, for example "<name>
	 * <description>".
	 */
	private void initResources()
	{
		ignoredColorListPickerPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("image-association.zone-detection.ignored-colors.name")));
		borderColorListPickerPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("image-association.zone-detection.border-colors.name")));

		String fillColorText = languageInfo.getText(ZoneDetectionType.AlternatingZoneColors.getResourceKey()) + "  " + languageInfo.getText("image-association.zone-detection.fill-color.description");
		fillColorRadioButton.setText(fillColorText);

		String borderColorText = languageInfo.getText(ZoneDetectionType.ZoneBorderColor.getResourceKey()) + "  " + languageInfo.getText("image-association.zone-detection.border-color.description");
		borderColorRadioButton.setText(borderColorText);
	}

	/**
	 * Nothing is saved when saveSettings is false or the box is clear; when the selected mode is
	 * already the default, the box is ticked and the same mode is saved again.
	 */
	public void closing(boolean saveSettings)
	{
		if(saveSettings)
		{
			if(makeDefaultCheckbox.isSelected())
				getZoneDetectionType().save();
		}
	}

	private void restoreDefaultColors()
	{
		// Any answer other than Yes, including closing the dialog, leaves both lists unchanged.
		if(JOptionPane.showConfirmDialog(this, languageInfo.getText("restore-default-colors-confirmation"), languageInfo.getText("restore-default-colors-confirmation-title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		IgnoredColors ignoredColors =  new IgnoredColors();
		// The list is cleared before the defaults are added, so it holds only the defaults
		// whatever the constructor put in it. The selected mode and the checkbox are not touched.
		ignoredColors.clear();
		ignoredColors.addDefaults();
		setIgnoredColors(ignoredColors);

		ColorList colorList =  new BorderColors();
		colorList.clear();
		colorList.addDefaults();
		setBorderColors(colorList);
	}
}
