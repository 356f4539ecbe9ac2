/*
 * Builds and drives a Swing panel for the border and background settings of a flow control,
 * writing each user change straight into the FlowControlAttributes object last given to load.
 * getColorTool must run first: it creates the check boxes, the thickness combo box, the two color
 * pickers and, when asked, a border-style combo box, with labels in one column and fields in a
 * second column beside it. load copies attribute values into those widgets with the listeners
 * detached, then reattaches them, so only user actions reach the listeners. The check boxes enable
 * or disable their fields and clear or restore the matching attribute values.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow;

import com.callazo.green.builder.foundation.entities.controls.graphic.BorderStyle;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.ColorPickerPanel;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class ColorAttributesEditor extends JPanel {
	private BorderStyle borderStyle;
	/**
	 * The object passed to load; every listener writes into it directly, and getCurrentAttributes
	 * hands back this same instance.
	 */
	private FlowControlAttributes myAttributes;
	private JComboBox borderThicknessComboBox;
	private ColorPickerPanel borderColorPickerPanel;
	private ColorPickerPanel backgroundColorPickerPanel;
	private JCheckBox borderThicknessCheckBox;
	private JCheckBox backgroundColorCheckBox;
	/**
	 * Stays null unless getColorTool was called with showBorderStyle true, which is why every use
	 * checks for null.
	 */
	private JComboBox borderStyleComboBox;
	/**
	 * Kept so setBorderStyle can select the option matching a BorderStyle; both option fields are
	 * set in getBorderStyles.
	 */
	private BorderStyleOption borderStyleOptionSquare;
	private BorderStyleOption borderStyleOptionRounded;
	
	/**
	 * Fills this panel and returns the panel itself, so it is meant to be called once. The label
	 * column and the field column are built separately, so adding a row to one needs a matching
	 * row and spacing in the other.
	 */
	public Component getColorTool(LanguageInfo languageInfo, boolean showBorderStyle) {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder(languageInfo.getText("flowcontrol.attributes")));
		
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
		
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		
		borderThicknessCheckBox = new JCheckBox(languageInfo.getText("flowcontrol.attribute.border-thickness.name"));
		BasicEditorAbstract.sizeField(borderThicknessCheckBox);
		labelPanel.add(borderThicknessCheckBox);
		
		labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		JPanel lineColorLabelPanel = new JPanel();
		lineColorLabelPanel.setLayout(new BoxLayout(lineColorLabelPanel, BoxLayout.X_AXIS));
		// Indents the border-color label by 21 pixels relative to the check boxes above and below
		// it.
		lineColorLabelPanel.add(Box.createRigidArea(new Dimension(21, 0)));
		JLabel lineColorLabel = new JLabel(languageInfo.getText("flowcontrol.attribute.border-color.name"));
		BasicEditorAbstract.sizeLabel(lineColorLabel);
		lineColorLabelPanel.add(lineColorLabel);
		lineColorLabelPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		lineColorLabelPanel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		labelPanel.add(lineColorLabelPanel);
		
		// The border-style label row exists only when showBorderStyle is true; its field-side
		// counterpart is the block guarded by the same flag further down.
		if (showBorderStyle) {
			labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	
			JPanel borderStyleLabelPanel = new JPanel();
			borderStyleLabelPanel.setLayout(new BoxLayout(borderStyleLabelPanel, BoxLayout.X_AXIS));
			borderStyleLabelPanel.add(Box.createRigidArea(new Dimension(21, 0)));
			JLabel borderStyleLabel = new JLabel(languageInfo.getText("flowcontrol.attribute.border-style.name"));
			BasicEditorAbstract.sizeLabel(borderStyleLabel);
			borderStyleLabelPanel.add(borderStyleLabel);
			borderStyleLabelPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			borderStyleLabelPanel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			labelPanel.add(borderStyleLabelPanel);
		}
		labelPanel.add(Box.createRigidArea(new Dimension(0, 9)));
		
		backgroundColorCheckBox = new JCheckBox(languageInfo.getText("flowcontrol.attribute.background-fill-color.name"));
		BasicEditorAbstract.sizeField(backgroundColorCheckBox);
		labelPanel.add(backgroundColorCheckBox);
		
		labelPanel.add(Box.createVerticalGlue());
		
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

		JPanel lineThicknessFieldPanel = new JPanel();
		lineThicknessFieldPanel.setLayout(new BoxLayout(lineThicknessFieldPanel, BoxLayout.X_AXIS));
		// Offers thicknesses 1 through 20 as Integer items, which load matches against the stored
		// border thickness.
		borderThicknessComboBox = new ViewBuilderComboBox<Integer>(new Integer[] { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20 });
		BasicEditorAbstract.sizeField(borderThicknessComboBox);
		// Caps the width at what getWidthForText gives for five digits, and the zero minimum width
		// lets BoxLayout shrink it; the horizontal glue after it keeps the box at the left.
		borderThicknessComboBox.setMaximumSize(new Dimension(
				BasicEditorAbstract.getWidthForText("00000", borderThicknessComboBox),
				BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
		borderThicknessComboBox.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
		lineThicknessFieldPanel.add(borderThicknessComboBox);
		lineThicknessFieldPanel.add(Box.createHorizontalGlue());
		((JLabel)borderThicknessComboBox.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);

		borderColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);

		fieldPanel.add(lineThicknessFieldPanel);
		fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		fieldPanel.add(borderColorPickerPanel);

		if (showBorderStyle) {
			fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
	
			JPanel borderStylePanel = new JPanel();
			borderStylePanel.setLayout(new BoxLayout(borderStylePanel, BoxLayout.X_AXIS));
			borderStyleComboBox = new ViewBuilderComboBox<BorderStyleOption>(getBorderStyles(languageInfo));
			BasicEditorAbstract.sizeField(borderStyleComboBox);
			// The width is measured against borderThicknessComboBox, so the style box gets the
			// same maximum width as the thickness box.
			borderStyleComboBox.setMaximumSize(new Dimension(
					BasicEditorAbstract.getWidthForText("00000", borderThicknessComboBox),
					BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
			borderStyleComboBox.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
			borderStylePanel.add(borderStyleComboBox);
			borderStylePanel.add(Box.createHorizontalGlue());
			fieldPanel.add(Box.createRigidArea(new Dimension(0,5)));
			fieldPanel.add(borderStylePanel);
		}

		backgroundColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);
		fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		fieldPanel.add(backgroundColorPickerPanel);
		
		fieldPanel.add(Box.createVerticalGlue());
		
		innerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		innerPanel.add(labelPanel);
		innerPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		innerPanel.add(fieldPanel);
		innerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		add(innerPanel);
		
		add(Box.createVerticalGlue());
		return this;
	}

	/**
	 * Selects the square or rounded option for the given style; any other value leaves the
	 * selection as it is. Without a style box only the field is stored. A JComboBox selection
	 * change fires its action listeners, so calling this while listeners are attached also writes
	 * the style back into myAttributes.
	 */
	public void setBorderStyle(BorderStyle borderStyle, boolean isEnabled) {

		this.borderStyle = borderStyle;
	
		if (borderStyleComboBox != null) {
			if (borderStyle == BorderStyle.SQUARED) {
				borderStyleComboBox.setSelectedItem(borderStyleOptionSquare);
			} else if (borderStyle == BorderStyle.ROUNDED) {
				borderStyleComboBox.setSelectedItem(borderStyleOptionRounded);
			}
			
			borderStyleComboBox.setEnabled(isEnabled);
		}
	}

	/**
	 * Pairs a BorderStyle with its localized label; toString supplies the text the combo box
	 * shows.
	 */
	private class BorderStyleOption {
		private BorderStyle borderStyle;
		private String displayName;
		private BorderStyleOption(BorderStyle borderStyle, String displayName) {
			this.borderStyle = borderStyle;
			this.displayName = displayName;
		}
		public BorderStyle getBorderStyle() { return borderStyle; }
		public void setBorderStyle(BorderStyle borderStyle) { this.borderStyle = borderStyle; }
		public String getDisplayName() { return displayName; }
		public void setDisplayName(String displayName) { this.displayName = displayName; }
		@Override
		public String toString() {
			return displayName;
		}	
	}

	/**
	 * Builds the options in square-then-rounded order, so index 0 is the square option, which the
	 * border check box listener relies on when it resets the box.
	 */
	private BorderStyleOption[] getBorderStyles(LanguageInfo languageInfo) {
		borderStyleOptionSquare = new BorderStyleOption(BorderStyle.SQUARED, languageInfo.getText("flowcontrol.attribute.border-style.square"));
		borderStyleOptionRounded = new BorderStyleOption(BorderStyle.ROUNDED, languageInfo.getText("flowcontrol.attribute.border-style.rounded"));
		return new BorderStyleOption[] { borderStyleOptionSquare, borderStyleOptionRounded };
	}
	
	/**
	 * Requires getColorTool to have run, since every widget field is created there. Listeners are
	 * removed first so that setting widget values here does not write them back into the
	 * attributes, then added again at the end.
	 */
	public void load(FlowControlAttributes attributes) {
		
		myAttributes = attributes;
		
		removeListeners();
		
		// The use-border flag enables or disables the thickness box, border color picker and style
		// box together, the same way the check box listener does.
		boolean isBorderThicknessChecked = myAttributes.getUseBorder();
		borderThicknessCheckBox.setSelected(isBorderThicknessChecked);
		borderThicknessComboBox.setEnabled(isBorderThicknessChecked);
		borderThicknessComboBox.setSelectedItem(myAttributes.getBorderThickness());
		borderColorPickerPanel.setCurrentColor(myAttributes.getBorderColor());
		borderColorPickerPanel.setEnabled(isBorderThicknessChecked);

		if (borderStyleComboBox != null) {
			setBorderStyle(myAttributes.getBorderStyle(), isBorderThicknessChecked);
		}
		
		backgroundColorPickerPanel.setCurrentColor(myAttributes.getBackgroundColor());
		backgroundColorCheckBox.setSelected(myAttributes.getUseBackgroundColor());
		backgroundColorPickerPanel.setEnabled(backgroundColorCheckBox.isSelected());
		
		addListeners();
	}
	
	/**
	 * Not a copy: the same object given to load, already updated by each change the user made;
	 * null before the first load.
	 */
	public FlowControlAttributes getCurrentAttributes() {
		return myAttributes;
	}

	/**
	 * Each call should be balanced by removeListeners, because the Swing components keep one
	 * registration per add and a listener added twice runs twice.
	 */
	protected void addListeners() {
		borderColorPickerPanel.addColorChoiceListener(myColorChangeListener);
		backgroundColorPickerPanel.addColorChoiceListener(myColorChangeListener);
		borderThicknessComboBox.addActionListener(lineThicknessListener);
		if (borderStyleComboBox != null) {
			borderStyleComboBox.addActionListener(borderStyleListener);
		}
		borderThicknessCheckBox.addActionListener(optionListener);
		backgroundColorCheckBox.addActionListener(optionListener);
	}
	
	protected void removeListeners() {
		borderColorPickerPanel.removeColorChoiceListener(myColorChangeListener);
		backgroundColorPickerPanel.removeColorChoiceListener(myColorChangeListener);
		borderThicknessComboBox.removeActionListener(lineThicknessListener);
		if (borderStyleComboBox != null) {
			borderStyleComboBox.removeActionListener(borderStyleListener);
		}
		borderThicknessCheckBox.removeActionListener(optionListener);
		backgroundColorCheckBox.removeActionListener(optionListener);
	}
	
	/**
	 * One instance serves both pickers and tells them apart by reference, routing a new color to
	 * the border or background attribute.
	 */
	private class MyColorChangeListener implements ColorPickerPanel.ColorChoiceListener {
		@Override
		public void colorChanged(ColorPickerPanel colorPickerPanel) {
			if (borderColorPickerPanel == colorPickerPanel) {
				myAttributes.setBorderColor(colorPickerPanel.getCurrentColor());
			} 
			else if (backgroundColorPickerPanel == colorPickerPanel) {
				myAttributes.setBackgroundColor(colorPickerPanel.getCurrentColor());
			} 
		}
	}
	/**
	 * Listener fields are initialized when the object is constructed, so they exist before
	 * getColorTool or addListeners runs.
	 */
	private ColorPickerPanel.ColorChoiceListener myColorChangeListener = new MyColorChangeListener();
	
	private class LineThicknessListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The cast holds because the box contains only Integer items.
			myAttributes.setBorderThickness((Integer)borderThicknessComboBox.getSelectedItem());
		}
	}
	private ActionListener lineThicknessListener = new LineThicknessListener();

    private class OptionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
        	// Unchecking the border writes thickness 0 and a null color while the widgets keep
        	// their values, so checking it again copies those values back; with 5 selected,
        	// uncheck then check sets the thickness to 0 and then to 5.
        	if (e.getSource() == borderThicknessCheckBox) {
        		boolean isThicknessCheckboxSelected = borderThicknessCheckBox.isSelected();
        		borderThicknessComboBox.setEnabled(isThicknessCheckboxSelected);
        		borderColorPickerPanel.setEnabled(isThicknessCheckboxSelected);
        		if (borderStyleComboBox != null) {
        			borderStyleComboBox.setEnabled(isThicknessCheckboxSelected);
        		}
        		// The value setters run with notifications suspended; notifications are allowed
        		// again before setUseBorder, so that call is the one made with notifications on.
        		myAttributes.suspendNotifications();
        		if (isThicknessCheckboxSelected) {
            		myAttributes.setBorderThickness((Integer)borderThicknessComboBox.getSelectedItem());
        			myAttributes.setBorderColor(borderColorPickerPanel.getCurrentColor());
        			myAttributes.allowNotifications();
            		myAttributes.setUseBorder(true);
        		} else {
        			// Resets to the square option; the selection change fires the style listener,
        			// which writes SQUARED into myAttributes while notifications are still
        			// suspended.
        			if (borderStyleComboBox != null) borderStyleComboBox.setSelectedIndex(0);
            		myAttributes.setBorderThickness(0);
        			myAttributes.setBorderColor(null);
        			myAttributes.allowNotifications();
            		myAttributes.setUseBorder(false);
        		}
             } else if (e.getSource() == backgroundColorCheckBox) {
        		boolean useBackgroundColor = backgroundColorCheckBox.isSelected();
        		backgroundColorPickerPanel.setEnabled(useBackgroundColor);
        		// Only the flag is set while suspended; the color is written after notifications
        		// resume, taken from the picker when the box is checked and null otherwise.
        		myAttributes.suspendNotifications();
        		myAttributes.setUseBackgroundColor(useBackgroundColor);
        		myAttributes.allowNotifications();
        		if (useBackgroundColor) {
        			myAttributes.setBackgroundColor(backgroundColorPickerPanel.getCurrentColor());
        		} else {
        			myAttributes.setBackgroundColor(null);
        		}
             }
         }
    }
    private ActionListener optionListener = new OptionListener();

    private class BorderStyleListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
        	// Checks the source because the listener is meant only for the style box; the selected
        	// item is a BorderStyleOption, since the box was built from that array.
        	if (e.getSource() == borderStyleComboBox) {
        		myAttributes.setBorderStyle(((BorderStyleOption)borderStyleComboBox.getSelectedItem()).getBorderStyle());
        	}
        }
    }
    private ActionListener borderStyleListener = new BorderStyleListener();

}
