/*
 * Focus listener added to the alarm editor components. When an editor loses focus while the table
 * is editing, it stops editing through the table's current cell editor, so the edit is committed.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.table.TableCellEditor;

class EditorFocusLostListener implements FocusListener {
    private TouchViewAlarmTable table;

    /**
     * Must be called before any focus loss reaches focusLost, which dereferences table without a
     * null check.
     */
    public void setTable(TouchViewAlarmTable table) {
        this.table = table;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Nothing to do if the editor gained focus
    }

    @Override
    public void focusLost(FocusEvent focusEvent) {
        if (table.isEditing()) {
            TableCellEditor editor = table.getCellEditor();
            editor.stopCellEditing();
        }
    }
}
