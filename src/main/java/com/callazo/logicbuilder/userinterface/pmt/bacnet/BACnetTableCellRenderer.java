/*
 * Renders each cell of a BACnet table by unwrapping the cell value into its underlying field UI
 * component, then choosing either a shared label or that component's own widget to draw. The text
 * shown is picked per component kind: the selected choice text, a formatted duration, the 1-based
 * row number, or the field value, with an unset or unparsable index left blank. The table model's
 * editability for the cell drives the styling in applyStyle. An invalid object instance value then
 * gets a tooltip and an error background on top of that styling.
 */
package com.callazo.logicbuilder.userinterface.pmt.bacnet;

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
import com.callazo.logicbuilder.userinterface.pmt.RowIdDecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor.Column;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class BACnetTableCellRenderer extends AbstractTableRenderer {
	/**
	 * One label is reused for every cell that does not draw its own widget, so its alignment and
	 * tooltip are reset on every call.
	 */
	JLabel label = new JLabel();
	public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

		if(value == null) return null;
		if(value instanceof DisplayedFieldUIComponent) {
			ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent)value;
			DisplayedFieldUIComponent uiComp = decorator.getRealDisplayedFieldUIComponent();
			String displayValue = uiComp.getDisplayedField().getValue();
			// The real column indexes the Column enum by ordinal, so it must lie between zero and
			// the number of Column values minus one.
			int realColumn = decorator.getRealColumn();
			Column columnNumber = BACnetDisplayedFieldUIEditor.Column.values()[realColumn];
			// The label is the default; only the button and checkbox branches below swap in
			// another component.
			JComponent component = label;
			label.setHorizontalAlignment(SwingConstants.LEADING);
			label.setToolTipText(null);

			// for combos the initial state of the combo has to be set

			if (uiComp instanceof EnumerationDisplayedFieldUIComponent) {
				EnumerationDisplayedFieldUIComponent ddfuiComp = (EnumerationDisplayedFieldUIComponent) uiComp;
				// set the proper choice, even though the editor is not active
				ddfuiComp.setSelectedChoiceByValue(uiComp.getDisplayedField().getValue());
			}


			if(uiComp instanceof ChoiceUIComponent) {
				ChoiceUIComponent choiceComp = (ChoiceUIComponent)uiComp;
				displayValue = choiceComp.getSelectedChoiceText();
			} else if (uiComp instanceof DurationDisplayedFieldUIComponent) { 
				DurationDisplayedFieldUIComponent ddfuiComp = (DurationDisplayedFieldUIComponent) uiComp;
				displayValue = ddfuiComp.getFormattedValue();
			} else if (uiComp instanceof TrendIntervalDurationDisplayedFieldUIComponent) { 
				TrendIntervalDurationDisplayedFieldUIComponent ddfuiComp = (TrendIntervalDurationDisplayedFieldUIComponent) uiComp;
				displayValue = ddfuiComp.getFormattedValue();
			} else if (uiComp instanceof ButtonUIComponent) {
				component = uiComp.getComponent();
			} else if (uiComp instanceof CheckBoxDisplayedFieldUIComponent) {
				component = ((CheckBoxDisplayedFieldUIComponent) uiComp).getCheckBox();
				((AbstractButton) component).setHorizontalAlignment(SwingConstants.CENTER);
			} else
				if (uiComp instanceof DecoratorComponent) {
					
					if (uiComp instanceof RowIdDecoratorComponent) {
						// The view row is shown 1-based, so row 0 displays "1", and that number is
						// also written back into the field.
						displayValue = Integer.toString(row + 1);
						uiComp.getDisplayedField().setValue(displayValue);
					} else if (columnNumber == Column.READ_ONLY || columnNumber == Column.OBJECT_TYPE) {
						label.setHorizontalAlignment(SwingConstants.CENTER);
					} else if (columnNumber == Column.EXCEL_ID) {
						// unset or unparsable index is shown as an empty cell
					displayValue = uiComp.getDisplayedField().getValue();
						try {
							Integer i = Integer.parseInt(displayValue);
							// Integer.MAX_VALUE marks an unset index, so "2147483647" shows as
							// blank, and a non-numeric value such as "abc" is blanked by the
							// catch.
							if (i == Integer.MAX_VALUE) {
							  displayValue = "";
							} 
						} catch(Exception evt) {
							 displayValue = "";
						}
					}
				}

			// isCellEditable takes model coordinates, while row is a view index that can differ
			// once the table is sorted or filtered.
			int realRow = table.convertRowIndexToModel(row);
			boolean editable = table.getModel().isCellEditable(realRow, realColumn);


			applyStyle(table,isSelected, component, editable);

			// add some specific message if what is in the cell is invalid       
			if (columnNumber == Column.OBJECT_INSTANCE && (!isSelected)) {
				// Selected rows are skipped so the selection styling from applyStyle stays, and
				// the error background is set after applyStyle so it overrides the normal one.
				if (uiComp instanceof RuleBasedDisplayedFieldUIComponent) {
					if (!(((RuleBasedDisplayedFieldUIComponent) uiComp).isValid())) {
						label.setToolTipText(((RuleBasedDisplayedFieldUIComponent) uiComp).getToolTipText());
						component.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
					}
				}
			}

			// The label text is set last, once every branch above has settled displayValue.
			label.setText(displayValue);			
			component.revalidate();
			return component;
		}

		// Values that are not field UI components get no renderer component.
		return null;
	}

}
