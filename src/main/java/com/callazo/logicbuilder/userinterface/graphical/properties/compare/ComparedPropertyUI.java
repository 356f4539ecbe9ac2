/*
 * Wraps one cell of the comparison table: a displayed field, the UI component that edits it, and
 * its row label. Each instance registers as an undo/redo observer when constructed and refreshes
 * its component on the Swing event thread whenever undo state changes, so cleanUp must be called
 * to unregister it. The cell value stored in the table is the instance itself. Its own renderer
 * and editor unwrap that value to draw or edit the cell, and compareTo orders cells, numerically
 * where both fields are numeric.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.CheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TrendIntervalDurationDisplayedFieldUIComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ComparedPropertyUI implements UndoService.UndoRedoObserver, Comparable {

    private String displayName;

    private DisplayedFieldUIComponent uiComponent;

    private DisplayedField displayedField;

    /**
     * Back-reference set by ComparedPropertyUIContainer.addComparedProperty; null until the cell
     * is added to a container.
     */
    private ComparedPropertyUIContainer comparedPropertyUIContainer;

    /**
     * Every cell creates its own editor and renderer.
     */
    private MyTableCellEditor tableCellEditor = new MyTableCellEditor();

    private MyTableCellRenderer tableCellRenderer = new MyTableCellRenderer();

    public ComparedPropertyUI(String displayName, DisplayedFieldUIComponent uiComponent, DisplayedField displayedField) {
        this.displayName = displayName;
        this.uiComponent = uiComponent;
        this.displayedField = displayedField;

        // Links the field to its component so that changes to the field reach the displayed
        // component.
        displayedField.setDisplayedFieldUIInteraction(uiComponent);

        JComponent component = uiComponent.getComponent();
        if (component instanceof JCheckBox) {
            ((JCheckBox) component).setHorizontalAlignment(JLabel.CENTER);
        }

        // This registration must be paired with the removal in cleanUp.
        UndoService.addUndoRedoObserver(this, true);
    }

    public DisplayedFieldUIComponent getUiComponent() {
        return uiComponent;
    }

    public DisplayedField getDisplayedField() {
        return displayedField;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ComparedPropertyUIContainer getComparedPropertyUIContainer() {
        return comparedPropertyUIContainer;
    }

    public void setComparedPropertyUIContainer(ComparedPropertyUIContainer comparedPropertyUIContainer) {
        this.comparedPropertyUIContainer = comparedPropertyUIContainer;
    }

    public ComparedMicroblockUI getParent() {
        // Works only after the cell is in a container whose microblock UI has been set; otherwise
        // the container is null and this throws.
        return getComparedPropertyUIContainer().getComparedMicroblockUI();
    }

    @Override
    public void undoOrRedoStateChanged(UndoLord undoLord) {
        // The refresh is queued with invokeLater, so the component updates on the event thread no
        // matter which thread reports the undo change.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                uiComponent.update();
            }
        });
    }

    public TableCellRenderer getTableCellRenderer() {
        return tableCellRenderer;
    }

    public TableCellEditor getTableCellEditor() {
        return tableCellEditor;
    }

    public boolean isNumber() {
        // False when the field or its editor type is missing.
        return displayedField != null && displayedField.getEditorType() != null && displayedField.getEditorType().isNumber();
    }

    @Override
    public String toString() {
        return displayedField != null ? displayedField.getValue() : "";
    }

    /**
     * Numeric fields compare as doubles when both sides are numbers, so 10 sorts after 9.
     * Afterwards, empty values and null fields override that result: an empty or null other gives
     * -1, and an empty this gives 1 (0 when both are empty), so blank cells go to one end. Numeric
     * values that do not parse throw NumberFormatException.
     */
    @Override
    public int compareTo(Object other) {
        int result = 0;
        if (other instanceof ComparedPropertyUI) {
            DisplayedField otherField = ((ComparedPropertyUI) other).displayedField;

            // Numeric comparison needs the other field to be numeric. If neither field is numeric,
            // the result stays 0 unless one of the empty-value checks below changes it.
            if (otherField != null && otherField.getEditorType() != null && otherField.getEditorType().isNumber()) {
                if (isNumber() && !"".equals(this.displayedField.getValue()) && !"".equals(otherField.getValue())) {
                    Double thisValue = Double.parseDouble(this.displayedField.getValue());
                    Double otherValue = Double.parseDouble(otherField.getValue());
                    result = thisValue.compareTo(otherValue);
                } else if (otherField != null && this.displayedField != null){
                    // The fallback compares strings character by character, so when this side is
                    // not numeric, "10" sorts before "9" because '1' comes before '9'.
                    result = this.displayedField.getValue().compareTo(otherField.getValue());
                }
            }

            if (otherField == null || ("".equals(otherField.getValue()) && this.displayedField != null)) {
                result = -1;
            }
            // This check runs last, so an empty value on this side overrides the -1 set above.
            if ((otherField != null && this.displayedField == null) || "".equals(this.displayedField.getValue())) {
                result = otherField != null && "".equals(otherField.getValue()) ? 0 : 1;
            }
        }
        return result;
    }

    public void cleanUp() {
        UndoService.removeUndoRedoObserver(this);
    }

    /**
     * Hands the table the cell's live UI component, so edits act on the wrapped displayed field
     * directly.
     */
    public class MyTableCellEditor extends AbstractCellEditor implements TableCellEditor{

        @Override
        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
            if (value != null && value instanceof ComparedPropertyUI) {
                DisplayedFieldUIComponent uiComponent = ((ComparedPropertyUI)value).getUiComponent();
                if (uiComponent != null) {
                    JComponent component = uiComponent.getComponent();

                    // Use the check box itself so it can be rendered and selected
                    if (uiComponent instanceof CheckBoxDisplayedFieldUIComponent) {
                        // A check box component is replaced by its inner check box so that clicks
                        // reach it.
                        component = ((CheckBoxDisplayedFieldUIComponent) uiComponent).getCheckBox();
                    }

                    // Opaque, with the table's selection colours, so the editor looks like the
                    // rendered cell.
                    component.setOpaque(true);
                    if (isSelected) {
                        component.setBackground(table.getSelectionBackground());
                        component.setForeground(table.getSelectionForeground());
                    } else {
                        component.setBackground(table.getBackground());
                        component.setForeground(table.getForeground());
                    }
                    component.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));


                    // A check box click or a rule-based field change fires fireTableDataChanged on
                    // the table model, so the whole table redraws from the model. This needs the
                    // model to be an AbstractTableModel.
                    if (component instanceof JCheckBox) {

                        ((JCheckBox) component).addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                            }
                        });
                    }

                    if (uiComponent instanceof RuleBasedDisplayedFieldUIComponent) {
                        ((RuleBasedDisplayedFieldUIComponent) uiComponent).addDisplayedFieldUIComponentChangeListener(new DisplayedFieldUIComponentChangeListener() {
                            @Override
                            public void fieldChanged() {
                                ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                            }
                        });
                    }

                    return component;
                }
            }
            // Anything other than a ComparedPropertyUI, or a cell without a UI component, gets no
            // editor component.
            return null;
        }

        @Override
        public Object getCellEditorValue() {
            // Returns the value of the ComparedPropertyUI that owns this editor, not of the value
            // passed to getTableCellEditorComponent.
            return displayedField != null ? displayedField.getValue() : null;
        }
    }

    /**
     * Renders each cell as text in one reused label, except check boxes, which are drawn as the
     * live check box.
     */
    private class MyTableCellRenderer implements TableCellRenderer {
        JLabel label = new JLabel();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value != null && value instanceof ComparedPropertyUI) {
                DisplayedFieldUIComponent uiComponent = ((ComparedPropertyUI)value).getUiComponent();
                // The raw field value is the default text; choice components show the chosen
                // item's text, and the two duration types show their formatted value.
                String displayValue = ((ComparedPropertyUI)value).getDisplayedField().getValue();
                // For choice ui components we want to render the text
                if (uiComponent instanceof ChoiceUIComponent) {
                    displayValue = ((ChoiceUIComponent)uiComponent).getSelectedChoiceText();
                }
                // Use the formatted value for duration UI components
                else if (uiComponent instanceof DurationDisplayedFieldUIComponent) {
                    displayValue = ((DurationDisplayedFieldUIComponent)uiComponent).getFormattedValue();
                } else if (uiComponent instanceof TrendIntervalDurationDisplayedFieldUIComponent) {
                    displayValue = ((TrendIntervalDurationDisplayedFieldUIComponent)uiComponent).getFormattedValue();
                }
                if (uiComponent != null) {
                    JComponent component;

                    // Use the check box itself so it can be rendered and selected
                    if (uiComponent instanceof CheckBoxDisplayedFieldUIComponent) {
                        component = ((CheckBoxDisplayedFieldUIComponent) uiComponent).getCheckBox();
                    } else {
                        label.setText(displayValue);
                        component = label;
                        // The label is revalidated after its text changes, since the new text may
                        // need a different size.
                        component.revalidate();
                    }
                    component.setOpaque(true);
                    if (isSelected) {
                        component.setBackground(table.getSelectionBackground());
                        component.setForeground(table.getSelectionForeground());
                    } else {
                        component.setBackground(table.getBackground());
                        component.setForeground(table.getForeground());
                    }
                    component.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
                    return component;
                }
            }
            // Returns null for values that are not ComparedPropertyUI instances or that have no UI
            // component.
            return null;
        }
    }
}
