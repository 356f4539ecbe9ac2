/*
 * Read-only table model with two columns, a localized control title and an "x, y" location, over a
 * list the caller supplies. The list is held by reference, not copied. Edits made straight to that
 * list are not announced to the table. setControls both swaps the list and fires a data-changed
 * event, so the table redraws.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool.controlselection;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ControlSelectionTableModel extends AbstractTableModel
{
    /**
     * The header names are literal strings, not looked up through languageInfo, and their count
     * must match getColumnCount.
     */
    private List<String> columnNames = Arrays.asList("Control Type", "X, Y");
    private LanguageInfo languageInfo;
    private List<TouchViewControlAdapter> controls = Collections.emptyList();

    public ControlSelectionTableModel(List<TouchViewControlAdapter> controls, LanguageInfo languageInfo)
    {
        this.controls = controls;
        this.languageInfo = languageInfo;
    }

    public String getColumnName(int column)
    {
        return columnNames.get(column);
    }

    public int getRowCount()
    {
        return controls.size();
    }

    public int getColumnCount()
    {
        // This value must stay equal to columnNames.size(), or getColumnName goes out of range.
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0)
        {
            // The title resource key of each control is resolved through languageInfo every time a
            // cell is drawn.
            return languageInfo.getText(controls.get(rowIndex).getTitleResourceKey());
        }
        else if (columnIndex == 1)
        {
            Point location = controls.get(rowIndex).getLocation();
            // Example: a control located at (10, 20) shows "10, 20".
            return location.x + ", " + location.y;
        }
        else
        {
            // Reached for any column index other than 0 or 1; a bad row index fails earlier in
            // controls.get.
            throw new RuntimeException("Invalid row or column index passed to ControlSelectionTable's model!");
        }
    }

    public TouchViewControlAdapter getRow(int rowIndex)
    {
        // An out-of-range index throws from the list, so callers check getSelectedRow for -1
        // first.
        return controls.get(rowIndex);
    }

    public int indexOf(TouchViewControlAdapter control)
    {
        // Returns -1 for an absent control, and matching uses the control's equals.
        return controls.indexOf(control);
    }

    public void setControls(List<TouchViewControlAdapter> controls)
    {
        this.controls = controls;
        this.fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int col) {
        // No cell is editable, so a double-click selects a row instead of starting an edit.
        return false;
    }
}
