/*
 * A single-selection JTable lists touch view controls and reports only user-made selection changes
 * to a SelectionChangedListener. The shouldListenToTableChanges flag is cleared while the code
 * itself swaps the model data or moves the selection. This stops a programmatic selection from
 * being echoed back to the listener, which would start a loop. loadControls reverses the given
 * list before handing it to the model, so row 0 holds the last control in the caller's list.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool.controlselection;

import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ControlSelectionTable extends JTable
{
    private ControlSelectionTableModel tableModel;
    private MyListSelectionListener myListSelectionListener;
    private SelectionChangedListener selectionChangedListener;
    private boolean shouldListenToTableChanges = true; // The purpose of this variable is just to avoid a feedback loop

    public ControlSelectionTable(@NotNull ControlSelectionTableModel tableModel, @NotNull SelectionChangedListener selectionChangedListener)
    {
        super(tableModel);
        myListSelectionListener = new MyListSelectionListener();
        this.tableModel = tableModel;
        this.selectionChangedListener = selectionChangedListener;

        setShowVerticalLines(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setColumnSelectionAllowed(false);
        getTableHeader().setReorderingAllowed(false);
        // The model does not override getColumnClass, so every column reports Object and this
        // renderer draws every cell.
        setDefaultRenderer(Object.class, new MyCellRenderer());
        getColumnModel().setColumnMargin(0); // Remove spaces between cells

        // The listener reads tableModel and selectionChangedListener, which are both assigned
        // above, so it is registered only after them.
        getSelectionModel().addListSelectionListener(myListSelectionListener);
        setGridColor(new Color(224, 224, 224));
    }

    public void loadControls(TouchViewControlAdapter focusedControl, List<TouchViewControlAdapter> controls)
    {
        shouldListenToTableChanges = false;
        // Reversing a copy leaves the caller's list untouched and also works when the caller
        // passes an unmodifiable list, as the tool panel does.
        List<TouchViewControlAdapter> tempControls = new ArrayList<>(controls);
        // Display the information in reverse order so the uppermost control is on top
        Collections.reverse(tempControls);
        // setControls fires a data-changed event that can reset the row selection; the flag is
        // already false, so that reset is not reported.
        tableModel.setControls(tempControls);
        // Example: controls [A, B, C] become rows C, B, A; a focused A selects row 2.
        setSelectedControl(focusedControl);
        shouldListenToTableChanges = true;
    }

    public void setSelectedControl(TouchViewControlAdapter focusedControl)
    {
        // setSelectedControl also clears the flag itself, so it is safe to call from outside
        // loadControls.
        int selectedRowIndex = getSelectedRow();
        TouchViewControlAdapter selectedControl = selectedRowIndex > -1 ? tableModel.getRow(getSelectedRow()) : null;
        // The comparison is by reference, so reselecting the row that already holds the focused
        // control does nothing and fires no event. When focusedControl is null and nothing is
        // selected, null equals null and nothing happens either.
        if (selectedControl != focusedControl)
        {
            shouldListenToTableChanges = false;
            // indexOf returns -1 for null or for a control not in the table, and the selection is
            // then cleared.
            int focusedControlIndex = tableModel.indexOf(focusedControl);
            if (focusedControlIndex > -1)
                setRowSelectionInterval(focusedControlIndex, focusedControlIndex);
            else
                clearSelection();
            shouldListenToTableChanges = true;
        }
    }

    public class MyCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // noFocusBorder drops the focus rectangle that the default renderer draws around the
            // lead cell.
            setBorder(noFocusBorder);
            return this;
        }
    }

    private class MyListSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent selectionEvent)
        {
            // Intermediate events fired while a mouse drag is still moving the selection are
            // skipped, so only the settled selection is reported.
            if (shouldListenToTableChanges && !selectionEvent.getValueIsAdjusting())
            {
                TouchViewControlAdapter selectedControl = null;
                int selectedRowsIndex = getSelectedRow();
                if (selectedRowsIndex > -1)
                    selectedControl = tableModel.getRow(selectedRowsIndex);
                // A null argument means no row is selected.
                selectionChangedListener.controlSelectionChanged(selectedControl);
            }
        }
    }

    /**
     * The interface is package-private and is implemented by ControlSelectionToolPanel, which
     * receives the user's picks.
     */
    interface SelectionChangedListener
    {
        void controlSelectionChanged(TouchViewControlAdapter touchViewControlAdapter);
    }
}
