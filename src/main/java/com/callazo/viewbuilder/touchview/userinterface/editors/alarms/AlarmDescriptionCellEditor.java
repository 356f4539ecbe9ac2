/*
 * Wrapped-text cell editor for alarm descriptions. Each time editing starts, it switches the text
 * area to the active view's control font before the inherited code loads the cell value. The font
 * given to the constructor therefore holds only until the first edit.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;

public class AlarmDescriptionCellEditor extends TextAreaCellEditor {
    private ViewDirector viewDirector;
    public AlarmDescriptionCellEditor(CellEditorListener listener, TextAreaCellListener cellModifiedListener, EditorFocusLostListener focusListener, Font font, ViewDirector viewDirector) {
        super(listener, cellModifiedListener, focusListener, font);
        this.viewDirector = viewDirector;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Assumes a TouchViewAdapter is the active view; any other view type throws
        // ClassCastException when editing begins.
        TouchViewAdapter view = (TouchViewAdapter) viewDirector.getActiveView();
        Font activeFont = view.activeFontForControls();
        textArea.setFont(activeFont);

        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
