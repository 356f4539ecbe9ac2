package com.callazo.logicbuilder.userinterface.pmt.n2;

import com.callazo.logicbuilder.foundation.pmt.N2Values;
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

/**
 * Renders every N2 table cell. Text cells share one label, so every per-cell property (text,
 * enabled state, alignment) is reset on each call before being set again.
 */
public class N2TableCellRenderer extends AbstractTableRenderer {
    /**
     * Shared across all cells and rows; anything set on it for one cell stays until the next call
     * overwrites it.
     */
    JLabel label;

    public N2TableCellRenderer() {
        super();

        // Built once here and reused for every text cell instead of allocating a label per paint.
        label = new JLabel();
    }

    /**
     * Returns the specific component for each cell.
     *
     * @return component for correct specified cell
     */
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        //return the pre-built component for the specified value
        if (value != null && value instanceof DisplayedFieldUIComponent) {

            //reset the component text to empty (since it's reused)
            label.setText("");

            //reset the label enable state
            label.setEnabled(true);

            //set our default component to the label
            JComponent component = label;

            //set the default column alignment
            label.setHorizontalAlignment(SwingConstants.LEADING);
            label.setToolTipText(null);

            //get the real UI component
            ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent) value;
            // The cell value is cast to the comparable wrapper, so a value that is only a plain
            // DisplayedFieldUIComponent would throw ClassCastException here.
            DisplayedFieldUIComponent uiComponent = decorator.getRealDisplayedFieldUIComponent();

            //initialize the data value
            String displayValue = uiComponent.getDisplayedField().getValue();

            //determine table column number
            N2Values columnNumber = N2Values.values()[column];

            //if we have an enumeration choice component let's set the index based on value
            if (uiComponent instanceof EnumerationDisplayedFieldUIComponent) {
                ((EnumerationDisplayedFieldUIComponent) uiComponent).setSelectedChoiceByValue(uiComponent.getDisplayedField().getValue());
            }

            //we need to disable the labels of the BACnetPropertyDisplayedFieldUIComponent
            if (uiComponent instanceof BACnetDisplayedFieldUIEditor.BACnetPropertyDisplayedFieldUIComponent) {
                // Only the label is disabled; because of the else-if chain, BACnet property cells
                // keep the raw field value as their text.
                label.setEnabled(false);
            } else if (uiComponent instanceof ChoiceUIComponent) { //choice was a linked list presentation with index mappings to enumerations
                // Shows the choice's text rather than the stored index value, which is why the
                // enumeration selection is synced from the value just above.
                displayValue = ((ChoiceUIComponent) uiComponent).getSelectedChoiceText();
            } else if (uiComponent instanceof DurationDisplayedFieldUIComponent) {
                // Durations are shown in their formatted form, not as the raw stored number.
                displayValue = ((DurationDisplayedFieldUIComponent) uiComponent).getFormattedValue();
            } else if (uiComponent instanceof TrendIntervalDurationDisplayedFieldUIComponent) {
                // Checked after the plain duration component, so a subclass of it would take that
                // branch instead.
                displayValue = ((TrendIntervalDurationDisplayedFieldUIComponent) uiComponent).getFormattedValue();
            }
            //handle our check-boxes
            else if (uiComponent instanceof CheckBoxDisplayedFieldUIComponent) {
                // Check-boxes render their own widget; the label text set below is then never
                // shown for this cell.
                component = ((CheckBoxDisplayedFieldUIComponent) uiComponent).getCheckBox();
                ((JCheckBox) component).setHorizontalAlignment(SwingConstants.CENTER);
            }
            //handle our decorator components
            else if (uiComponent instanceof DecoratorComponent) {
                //handle the row ID, need the row number since we dynamically calculate it in decorator
                if (columnNumber == N2Values.ROW_ID) {
                    // Row IDs are one-based view positions, e.g. view row 0 shows "1", so they
                    // follow sorting and filtering rather than the model order.
                    displayValue = Integer.toString(row + 1);

                    //make sure the displayed field knows about it
                    uiComponent.getDisplayedField().setValue(displayValue);
                }
                //handle our decorator items
                else {
                    //center align our decorator columns
                    if (columnNumber == N2Values.READ_ONLY || columnNumber == N2Values.OBJECT_TYPE) {
                        // Only the label is centered; the reset at the top returns it to leading
                        // alignment for the next cell.
                        label.setHorizontalAlignment(SwingConstants.CENTER);
                    }
                }
            }

            //get the model row
            int modelRow = table.convertRowIndexToModel(row);

            //apply the correct style
            applyStyle(table, isSelected, component, table.getModel().isCellEditable(modelRow, column));

            //for the point address, if the entry is not valid, enable background error color
            if (columnNumber == N2Values.POINT_ADDRESS && !"".equals(displayValue.trim())) {
                //override the default tool tip and error color indicator for address validation
                if (!isSelected && uiComponent instanceof RuleBasedDisplayedFieldUIComponent) {
                    // Set only for unselected address cells, and never cleared, so the label keeps
                    // this tool tip for later cells too.
                    label.setToolTipText(((RuleBasedDisplayedFieldUIComponent) uiComponent).getToolTipText());

                    // Invalid addresses get the error background after applyStyle, so the error
                    // color wins over the normal style.
                    if (!((RuleBasedDisplayedFieldUIComponent) uiComponent).isValid()) {
                        // Empty addresses never reach here, so a blank address is never flagged as
                        // an error.
                        component.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
                    }
                }
            }

            //set the label display text
            label.setText(displayValue);

            //validate the component to refresh background colors
            component.revalidate();

            // Returns either the shared label or the check-box for this cell.
            return component;
        }

        // Non-component values render nothing; the table then has no component for that cell.
        return null;
    }
}
