/*
 * Renders JTable cells whose values are displayed-field components, usually through one shared
 * JLabel, but through the component's own check box for check-box fields. Each call unwraps the
 * cell value to its real component and picks the text to show by the component's kind. It then
 * applies the common table style, using the model's editability for the real row and column. Last,
 * it marks a rule-based field that fails validation with its tool tip and the error background.
 * Cells holding anything else show "NULL".
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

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
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class LonworksTableCellRenderer extends AbstractTableRenderer {
    /**
     * One label serves every call, so text, enabled state, alignment and tool tip left from the
     * previous cell stay unless reset.
     */
    JLabel label = new JLabel();

    /**
     * Get a component for the table cell. Displayed field components are
     * rendered according to their kind; anything else shows "NULL".
     * If a rule based component is not valid, its tool tip is shown and
     * the background is set to the error color.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, final int row, final int column)
    {
        if(value != null && value instanceof DisplayedFieldUIComponent)
        {

          // Reset the shared label first so a disabled look or tool tip from the cell rendered
          // before does not carry over to this one.
          this.label.setText("");
          label.setEnabled(true);
          label.setToolTipText(null);

          JComponent retVal = label;

          label.setHorizontalAlignment(SwingConstants.LEADING);
          // The cast expects every displayed-field value in this table to be a
          // ComparableDisplayedFieldUIComponent; any other kind throws ClassCastException here.
          ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent)value;

          DisplayedFieldUIComponent uiComponent = decorator.getRealDisplayedFieldUIComponent();
          // The raw field value is the default text; the choice, duration and row-id branches
          // below replace it.
          String displayValue = uiComponent.getDisplayedField().getValue();

          // Set the enumeration's selected choice from the stored value before any branch reads
          // its selection, so the shown choice matches the field.
          if(uiComponent instanceof EnumerationDisplayedFieldUIComponent) {
            ((EnumerationDisplayedFieldUIComponent)uiComponent).setSelectedChoiceByValue(uiComponent.getDisplayedField().getValue());
          }

          // A BACnet property component keeps its raw value as text but is drawn with the label
          // disabled.
          if(uiComponent instanceof BACnetDisplayedFieldUIEditor.BACnetPropertyDisplayedFieldUIComponent) {
             label.setEnabled(false);

          } else if(uiComponent instanceof ChoiceUIComponent) {
            displayValue = ((ChoiceUIComponent)uiComponent).getSelectedChoiceText();
          } else if(uiComponent instanceof DurationDisplayedFieldUIComponent){
             // The display value may have needed to be formatted
             DurationDisplayedFieldUIComponent dc = (DurationDisplayedFieldUIComponent)uiComponent;
             displayValue = dc.getFormattedValue();
          }  else if(uiComponent instanceof TrendIntervalDurationDisplayedFieldUIComponent){
              // The display value may have needed to be formatted
              TrendIntervalDurationDisplayedFieldUIComponent dc = (TrendIntervalDurationDisplayedFieldUIComponent)uiComponent;
              displayValue = dc.getFormattedValue();
           }
          else if(uiComponent instanceof CheckBoxDisplayedFieldUIComponent){
             // we want to display a check box
             CheckBoxDisplayedFieldUIComponent checkBoxDisplayedFieldUIComponent = (CheckBoxDisplayedFieldUIComponent)uiComponent;
             // The component's own check box becomes the returned cell instead of the label, so
             // styling and error marking below apply to the check box.
             JCheckBox checkbox = checkBoxDisplayedFieldUIComponent.getCheckBox();
             checkbox.setHorizontalAlignment(SwingConstants.CENTER);
             retVal = (JComponent)checkBoxDisplayedFieldUIComponent.getCheckBox();
          } else if(uiComponent instanceof DecoratorComponent){

              if(uiComponent instanceof RowIdDecoratorComponent) {
                  // Numbers rows by view index, 1-based: view row 0 shows "1", so after sorting
                  // the numbers follow the displayed order; the value is also written back into
                  // the field.
                  displayValue = Integer.toString(row + 1);
                  uiComponent.getDisplayedField().setValue(displayValue);
              }
              else {
                  label.setHorizontalAlignment(SwingConstants.LEFT);
              }
         }

         // Editability is asked of the model, so the view row is converted to a model row and the
         // column comes from the decorator rather than the view column index.
         int realRow = table.convertRowIndexToModel(row);
         int realColumn = decorator.getRealColumn();
         applyStyle(table, isSelected, retVal, table.getModel().isCellEditable(realRow, realColumn));

         // Runs after applyStyle so the error background overrides whatever background the style
         // just set.
         if(uiComponent instanceof RuleBasedDisplayedFieldUIComponent) {
            if(!((RuleBasedDisplayedFieldUIComponent)uiComponent).isValid()) { // for the red, not 'invalid' in the sense of not being properly supported.
                // The tool tip is set on the component that is returned for this cell.
                retVal.setToolTipText(((RuleBasedDisplayedFieldUIComponent) uiComponent).getToolTipText());
                retVal.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
            }
         }

          // Text goes onto the label only; when the check box is returned this text is not shown.
          label.setText(displayValue);
          retVal.revalidate();

          return retVal;
        } else {
          // A null value or any non-component value renders as the text NULL.
          this.label.setText("NULL");
        }
        return label;
    }


}
