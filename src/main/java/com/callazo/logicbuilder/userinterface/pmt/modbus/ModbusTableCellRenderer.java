/*
 * Draws each cell of the Modbus points table. It returns either one shared JLabel or, for
 * check-box fields, the field's own check box. The text comes from the real displayed-field
 * component inside the cell value and depends on its kind: choice text, a formatted duration, a
 * 1-based row number, or the raw field value. After the base class's applyStyle has styled the
 * cell by editability, a register-number cell whose rule check fails gets an error background and
 * a tooltip, but only when its row is not selected.
 */
package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.logicbuilder.foundation.pmt.ModbusValues;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.CheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DisplayedFieldUIComponentConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.EnumerationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TrendIntervalDurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractTableRenderer;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ModbusTableCellRenderer extends AbstractTableRenderer {

	/**
	 * Shared across every call, so each call first resets text, enabled state, alignment and
	 * tooltip; otherwise a greyed or centred cell would carry its look into the next cell drawn.
	 */
	JLabel label = new JLabel();

	/**
	 * Returns the component used to render the cell.
	 * 
	 * @param table
	 *            the <code>JTable</code>
	 * @param value
	 *            the value to assign to the cell at <code>[row, column]</code>
	 * @param isSelected
	 *            true if cell is selected
	 * @param hasFocus
	 *            true if cell has focus
	 * @param row
	 *            the row of the cell to render
	 * @param column
	 *            the column of the cell to render
	 * @return the rendering component, or null if the value is not a displayed field component
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// Only displayed-field components are drawn; anything else, including null, yields a null
		// component.
		if (value == null || !(value instanceof DisplayedFieldUIComponent)) {
			return null;
		}

		label.setText("");
		label.setEnabled(true);
		JComponent component = label;
		label.setHorizontalAlignment(SwingConstants.LEADING);
		label.setToolTipText(null);
		
		// The cell value is a wrapper whose real component decides how the value is shown;
		// displayValue starts as the raw field text.
		ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent) value;
		DisplayedFieldUIComponent uiComponent = decorator.getRealDisplayedFieldUIComponent();
		String displayValue = uiComponent.getDisplayedField().getValue();
		// The column index is used as an ordinal, so column 0 is ROW_ID only while the table's
		// column order follows the ModbusValues order.
		ModbusValues columnNumber = ModbusValues.values()[column];
		
		// Resyncs the enumeration's selected choice with the stored value so the choice shown
		// matches the field.
		if (uiComponent instanceof EnumerationDisplayedFieldUIComponent) {
			((EnumerationDisplayedFieldUIComponent) uiComponent).setSelectedChoiceByValue(uiComponent.getDisplayedField().getValue());
		}

		// BACnet property cells keep the raw value but are drawn disabled.
		if (uiComponent instanceof BACnetDisplayedFieldUIEditor.BACnetPropertyDisplayedFieldUIComponent)
		{
			label.setEnabled(false);
		} else if (uiComponent instanceof ChoiceUIComponent) {
			displayValue = ((ChoiceUIComponent) uiComponent).getSelectedChoiceText();
		} else if (uiComponent instanceof DurationDisplayedFieldUIComponent) {
			displayValue = ((DurationDisplayedFieldUIComponent) uiComponent).getFormattedValue();
		} else if (uiComponent instanceof TrendIntervalDurationDisplayedFieldUIComponent) {
			displayValue = ((TrendIntervalDurationDisplayedFieldUIComponent) uiComponent).getFormattedValue();
		} else if (uiComponent instanceof CheckBoxDisplayedFieldUIComponent) {
			// Check-box fields return their own check box instead of the label, so the label text
			// set below does not reach it.
			component = ((CheckBoxDisplayedFieldUIComponent) uiComponent).getCheckBox();
			((JCheckBox) component).setHorizontalAlignment(SwingConstants.CENTER);

		} 
		else if (uiComponent instanceof DecoratorComponent) {
			// Row-id cells show the view row plus one, e.g. view row 4 shows "5", and store that
			// text back into the field.
			if (columnNumber == ModbusValues.ROW_ID) {
				displayValue = Integer.toString(row + 1);
				uiComponent.getDisplayedField().setValue(displayValue);
			} else if (columnNumber == ModbusValues.READ_ONLY || columnNumber == ModbusValues.OBJECT_TYPE) {
				label.setHorizontalAlignment(SwingConstants.CENTER);
			}
		}
		
		
		// Editability is asked of the model with the model row, because sorting or filtering can
		// make view and model rows differ.
		int realRow = table.convertRowIndexToModel(row);
		applyStyle(table, isSelected, component, table.getModel().isCellEditable(realRow, column));

		if (columnNumber == ModbusValues.REGISTER_NUMBER){
			// A blank or whitespace-only register number is never flagged, so empty rows are not
			// shown as errors.
			if (!"".equals(displayValue.trim())){		// A register number has been entered

				if (!isSelected && uiComponent instanceof RuleBasedDisplayedFieldUIComponent) {
					label.setToolTipText(((RuleBasedDisplayedFieldUIComponent) uiComponent).getToolTipText());

					if (!((RuleBasedDisplayedFieldUIComponent) uiComponent).isValid()) {
						// Set after applyStyle so the error colour wins over the style's
						// background.
						component.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
					}			
				}
			}
				
		}
		
		label.setText(displayValue);
		component.revalidate();
		
		return component;
	}
}
