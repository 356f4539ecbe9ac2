package com.callazo.logicbuilder.userinterface.graphical;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Table column model whose columns can be hidden and shown again. Hidden columns are taken out
 * of the model but remembered, and a column shown again goes back to its original position
 * among the visible columns.
 */
public class XTableColumnModel extends DefaultTableColumnModel
{
    /**
     * Every column added and not removed, in the order it was added, visible or hidden.
     * tableColumns in the superclass holds only the visible ones.
     */
    private List<TableColumn> allColumns = new ArrayList<TableColumn>();

    @Override
    public void addColumn(TableColumn column)
    {
        allColumns.add(column);
        super.addColumn(column);
    }

    @Override
    public void removeColumn(TableColumn column)
    {
        // Removing forgets the column entirely, unlike hiding it, so it can no longer be shown
        // again.
        allColumns.remove(column);
        super.removeColumn(column);
    }

    public void setColumnVisible(TableColumn column, boolean visible)
    {
        // A column this model does not know is ignored.
        if (!allColumns.contains(column))
            return;
        if (!visible)
        {
            // The superclass method is used so the column stays in allColumns and can be shown
            // again.
            if (isColumnVisible(column))
                super.removeColumn(column);
            return;
        }
        if (isColumnVisible(column))
            return;
        // Count the visible columns that come before this one in the original order.
        int position = 0;
        // Example: the order is A, B, C, with B hidden and C visible. Showing B counts only A, so
        // position is 1 and B lands between A and C.
        for (TableColumn other : allColumns)
        {
            if (other == column)
                break;
            if (isColumnVisible(other))
                position++;
        }
        // The superclass method is used so the column is not appended to allColumns a second time.
        super.addColumn(column);
        // The superclass appends at the end, so the column moves from the last index to its place.
        moveColumn(getColumnCount() - 1, position);
    }

    public boolean isColumnVisible(TableColumn column)
    {
        return tableColumns.contains(column);
    }

    public void setAllColumnsVisible()
    {
        // Columns are shown in their original order, so each one counts the earlier columns
        // already shown again.
        for (TableColumn column : new ArrayList<TableColumn>(allColumns))
            setColumnVisible(column, true);
    }
}
