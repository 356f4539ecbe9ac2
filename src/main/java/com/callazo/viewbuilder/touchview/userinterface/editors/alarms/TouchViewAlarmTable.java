package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * JTable for the alarms editor; handles mouse events so the table column headers can be sorted.
 * As well, editing is stopped when the editor loses focus.
 */
public class TouchViewAlarmTable extends JTable {

    // The default column to sort by (the alarm ID).
    private static final int ALARM_ID_COLUMN_INDEX = 0;

    /**
     * -1 means no sort has been applied yet.
     */
    private int sortedByColumn = -1;
    private boolean hasBeenSorted = false;

    public TouchViewAlarmTable(TableModel dm, TableColumnModel cm, Font alarmsFont) {
        super(dm, cm);
        setFont(alarmsFont);
        // Column reordering is disabled because the sorter and model select columns by fixed
        // index.
        getTableHeader().setReorderingAllowed(false);
        addTableHeaderMouseListener();
        // Asks Swing to end editing when the table loses focus, alongside the editors' own focus
        // listeners.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    private void addTableHeaderMouseListener() {
        JTableHeader alarmsTableHeader = this.getTableHeader();
        alarmsTableHeader.addMouseListener(new SortingTableHeaderMouseListener(this));
    }

    public void columnMarginChanged(ChangeEvent e) {
        // Resizing a column commits the current edit first so the editor is not left at a stale
        // size.
        if (isEditing()) {
            cellEditor.stopCellEditing();
        }
        super.columnMarginChanged(e);
    }

    public void sort() {
        sort(ALARM_ID_COLUMN_INDEX);
    }

    public void sort(int columnToSortBy) {
        // Stops the column model being rebuilt from the model when fireTableDataChanged runs,
        // which would drop the custom columns.
        setAutoCreateColumnsFromModel(false);
        TouchViewAlarmTableModel model = (TouchViewAlarmTableModel) getModel();

        // Sorting is always ascending; clicking a header again does not reverse the order.
        model.sort(columnToSortBy, true);


        sortedByColumn = columnToSortBy;

        hasBeenSorted = true;

        repaint();
    }

    public boolean hasBeenSorted() {
        return hasBeenSorted;
    }

    /**
     * Sorts the table by the column whose header is clicked.
     */
    private class SortingTableHeaderMouseListener extends MouseAdapter {
        private TouchViewAlarmTable table;

        public SortingTableHeaderMouseListener(final TouchViewAlarmTable alarmTable) {
            table = alarmTable;
        }

        public void mouseClicked(MouseEvent e) {
            JTableHeader alarmsTableHeader = table.getTableHeader();
            int column = alarmsTableHeader.columnAtPoint(e.getPoint());
            // Stop editing the current cell before the rows are re-ordered
            if (table.isEditing()) {
                TableCellEditor editor = table.getCellEditor();
                editor.stopCellEditing();
            }
            // A click outside any column gives -1, which the sorter treats as all equal.
            table.sort(column);
        }
    }
}
