/*
 * Renderer for alarm description cells. Before each paint it applies the active view's control
 * font, then lets the inherited setUpRenderer fill in the value and selection state, and returns
 * itself as the component.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.awt.Component;

import javax.swing.JTable;

public class AlarmDescriptionCellRenderer extends TextAreaCellRenderer {
    ViewDirector viewDirector;

    public AlarmDescriptionCellRenderer(ViewDirector viewDirector) {
        super();
        this.viewDirector = viewDirector;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The cast assumes a TouchViewAdapter is active; with any other view, rendering throws
        // ClassCastException.
        TouchViewAdapter activeView = (TouchViewAdapter) viewDirector.getActiveView();
        setFont(activeView.activeFontForControls());
        setUpRenderer(table, value, isSelected, row, column);
        return this;
    }
}
