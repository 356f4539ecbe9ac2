/*
 * Renders each cell of the network variable table as a text label, or as a check box for check-box
 * fields, taking the text from the field component wrapped in the cell value. Rows are shaded
 * alternately by the network variable number in column 0. SNVT-level columns are blank on every
 * element row except the first of its SNVT, and invalid rule-based fields get an error background.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.logicbuilder.foundation.pmt.NetworkVarLonValues;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.CheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DisplayedFieldUIComponentConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TrendIntervalDurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractTableRenderer;
import com.callazo.logicbuilder.userinterface.pmt.RowIdDecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ElementUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.table.NVTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class NvLonTableCellRenderer extends AbstractTableRenderer
{

    /**
     * One label serves all cells, so each call resets its text, enabled state, alignment and
     * tooltip before use.
     */
    JLabel label;
    /**
     * Background for rows whose network variable number is even.
     */
    Color alternateColor = new Color(180, 225, 240);

    public NvLonTableCellRenderer()
    {
        this.label = new JLabel();

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Anything that is not a displayed field component renders as the text NULL.
        if ((value != null) && (value instanceof DisplayedFieldUIComponent))
        {
            label.setText("");
            label.setEnabled(true);
            JComponent comp = label;
            label.setHorizontalAlignment(JLabel.LEADING);
            label.setToolTipText(null);
            // The value is expected to be this comparable wrapper, which supplies both the wrapped
            // field and the model column used for editability.
            ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent) value;
            DisplayedFieldUIComponent df = decorator.getRealDisplayedFieldUIComponent();
            String s = df.getDisplayedField().getValue();

            if (df instanceof RowIdDecoratorComponent)
            {
                // Parsing and reprinting normalizes the id, e.g. "07" shows as "7"; a non-numeric
                // id throws NumberFormatException.
                int r = Integer.parseInt(s);
                s = Integer.toString(r);
            }
            else if (df instanceof BACnetDisplayedFieldUIEditor.BACnetPropertyDisplayedFieldUIComponent)
            {
                label.setEnabled(false);
            }
            else if (df instanceof ChoiceUIComponent)
            {
                s = ((ChoiceUIComponent) df).getSelectedChoiceText();
            }
            else if (df instanceof DurationDisplayedFieldUIComponent)
            {
                DurationDisplayedFieldUIComponent component = (DurationDisplayedFieldUIComponent) df;
                s = component.getFormattedValue();
            }
            else if (df instanceof TrendIntervalDurationDisplayedFieldUIComponent)
            {
                TrendIntervalDurationDisplayedFieldUIComponent component = (TrendIntervalDurationDisplayedFieldUIComponent) df;
                s = component.getFormattedValue();
            }
            else if (df instanceof CheckBoxDisplayedFieldUIComponent)
            {
                CheckBoxDisplayedFieldUIComponent check = (CheckBoxDisplayedFieldUIComponent) df;
                // The field's own check box is returned instead of the label.
                comp = check.getCheckBox();
                ((JCheckBox) comp).setHorizontalAlignment(JCheckBox.CENTER);
            }
            else if (df instanceof DecoratorComponent)
            {
                label.setHorizontalAlignment(JLabel.LEFT);
            }

            label.setText(s);
            if (df instanceof ElementUIComponent)
            {
                // Components of this type are set non-editable each time they are rendered.
                df.setEditable(false);
            }


            TableModel model = table.getModel();
            // Column 0 holds the network variable number; e.g. 4 gives the alternate colour and 5
            // the table's own background.
            String nvNumStr = ((NVTableModel) model).getStringValueAt(row, 0);
            int nvNumber = Integer.parseInt(nvNumStr);
            // shade rows alternately per network variable number
            Color background = nvNumber % 2 == 0 ? alternateColor : table.getBackground();

            // Editability is checked in model coordinates, using the decorator's real column, so
            // it follows the underlying data rather than the view layout.
            int realRow = table.convertRowIndexToModel(row);
            int realColumn = decorator.getRealColumn();

            NetworkVariableDisplayedFieldUIEditor editor = (NetworkVariableDisplayedFieldUIEditor)((NVTableModel) model).getMappableTableProperty(row);
            boolean isSnvtProperty = NetworkVarLonValues.isSnvtProperty(realColumn);
            // Later element rows of an SNVT show an empty label in SNVT-level columns, so shared
            // values appear once per group.
            if (!editor.isFirstChild() && isSnvtProperty)
            {
                comp = label;
                label.setText("");
            }

            applyStyle(table, isSelected, comp, model.isCellEditable(realRow, realColumn), background);
            if (df instanceof RuleBasedDisplayedFieldUIComponent)
            {
                label.setToolTipText(((RuleBasedDisplayedFieldUIComponent) df).getToolTipText());
                // Checked after applyStyle so the error background replaces the one just applied.
                if (!((RuleBasedDisplayedFieldUIComponent) df).isValid())
                {
                    comp.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
                }
            }

            comp.revalidate();

            return comp;
        }
        else
        {
            label.setText("NULL");

            return label;
        }

    }



}
