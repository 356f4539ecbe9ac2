package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of the protocol mapping tables. Each cell holds the displayed-field component of
 * one mapped property; editing shows that component in the cell, and the component writes the
 * user's change to its displayed field itself, so the cell value stays the same component.
 * Editing starts with a single click.
 */
public class DisplayedFieldTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
    private Object currentValue;

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // Kept so that getCellEditorValue returns the very object the cell held.
        currentValue = value;
        if (value instanceof DisplayedFieldUIComponent)
            return ((DisplayedFieldUIComponent) value).getComponent();
        return null;
    }

    public Object getCellEditorValue()
    {
        return currentValue;
    }

    @Override
    public boolean isCellEditable(EventObject event)
    {
        if (event instanceof MouseEvent)
            return ((MouseEvent) event).getClickCount() >= 1;
        return true;
    }

    @Override
    public boolean stopCellEditing()
    {
        // update writes the component's pending change before editing stops. Cancelling editing
        // skips it.
        if (currentValue instanceof DisplayedFieldUIComponent)
            ((DisplayedFieldUIComponent) currentValue).update();
        return super.stopCellEditing();
    }
}
