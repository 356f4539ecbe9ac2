/*
 * Presents the rows of a wrapped TableModel in the order of one column, without moving anything in
 * the wrapped model. The order is built lazily: viewToModel is made on first need by sorting row
 * numbers with compareValues, and modelToView is built from it as its inverse. Any event from the
 * wrapped model, and any change of sorting, drops both arrays and fires an event so the table
 * reads its rows again. Columns pass through unchanged; only row numbers are translated, through
 * modelIndex.
 */
package com.callazo.green.toolscommon.utility.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. Clicking a column
 * header of the table it is attached to cycles that column through ascending, descending and
 * unsorted. modelIndex and viewIndex translate row numbers between the two models.
 */
public class TableSorter extends AbstractTableModel
{
    /**
     * These values also serve as multipliers in the row comparator: ASCENDING keeps the sign of
     * compareValues and DESCENDING flips it. NOT_SORTED never reaches the comparator, because
     * isSorting excludes it.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private TableModel tableModel;
    private JTableHeader tableHeader;
    /**
     * Stays -1 whenever the status is NOT_SORTED, since setSortingStatus stores -1 in that case
     * whatever column it is given.
     */
    private int sortingColumn = -1;
    private int sortingStatus = NOT_SORTED;
    /**
     * Boxed so that Arrays.sort can take a Comparator. Null means the order must be rebuilt from
     * the current wrapped model.
     */
    private Integer[] viewToModel;
    /**
     * Inverse of viewToModel. It stays null until viewIndex first needs it.
     */
    private int[] modelToView;

    private final TableModelListener tableModelListener = new TableModelListener()
    {
        public void tableChanged(TableModelEvent e)
        {
            // The cached arrays describe the old rows. If they were kept after rows were added or
            // removed, they would show wrong rows or index past the end.
            clearSortingState();
            // A HEADER_ROW event means the columns themselves may have changed, so the sort column
            // may no longer exist and sorting is reset.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
            {
                sortingColumn = -1;
                sortingStatus = NOT_SORTED;
                fireTableStructureChanged();
            }
            else
                fireTableDataChanged();
        }
    };

    private final MouseAdapter headerMouseListener = new MouseAdapter()
    {
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader header = (JTableHeader) e.getSource();
            TableColumnModel columnModel = header.getColumnModel();
            // Returns -1 for a click to the right of the last column.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            if (viewColumn < 0)
                return;
            // Uses the model index, so sorting still follows the right data after the user drags
            // columns into a new order.
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            if (column < 0)
                return;
            // A click on any column other than the sorted one starts from NOT_SORTED. For example,
            // with column 2 ascending, a click on column 3 sorts column 3 ascending and column 2
            // is no longer sorted.
            int status = column == sortingColumn ? sortingStatus : NOT_SORTED;
            // ascending -> descending -> not sorted -> ascending
            int next = status == NOT_SORTED ? ASCENDING : (status == ASCENDING ? DESCENDING : NOT_SORTED);
            setSortingStatus(column, next);
        }
    };

    public TableSorter()
    {
    }

    public TableSorter(TableModel tableModel)
    {
        setTableModel(tableModel);
    }

    public TableSorter(TableModel tableModel, JTableHeader tableHeader)
    {
        setTableModel(tableModel);
        setTableHeader(tableHeader);
    }

    public TableModel getTableModel()
    {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel)
    {
        // Stops listening to the old model, so its later events no longer clear this sorter's
        // order.
        if (this.tableModel != null)
            this.tableModel.removeTableModelListener(tableModelListener);
        this.tableModel = tableModel;
        if (tableModel != null)
            tableModel.addTableModelListener(tableModelListener);
        // Only the cached order is dropped here; the chosen sort column and status are kept. The
        // structure event makes tables rebuild their columns.
        clearSortingState();
        fireTableStructureChanged();
    }

    public JTableHeader getTableHeader()
    {
        return tableHeader;
    }

    /**
     * Attaches the sorter to a table header, whose clicks then change the sorting.
     */
    public void setTableHeader(JTableHeader tableHeader)
    {
        // Detaches from the previous header, so its clicks no longer change this sorter.
        if (this.tableHeader != null)
            this.tableHeader.removeMouseListener(headerMouseListener);
        this.tableHeader = tableHeader;
        if (tableHeader != null)
            tableHeader.addMouseListener(headerMouseListener);
    }

    public boolean isSorting()
    {
        return sortingColumn >= 0 && sortingStatus != NOT_SORTED;
    }

    public int getSortingStatus(int column)
    {
        return column == sortingColumn ? sortingStatus : NOT_SORTED;
    }

    public void setSortingStatus(int column, int status)
    {
        // Example: setSortingStatus(4, NOT_SORTED) stores column -1, so getSortingStatus(4) then
        // returns NOT_SORTED.
        sortingColumn = status == NOT_SORTED ? -1 : column;
        sortingStatus = status;
        clearSortingState();
        // The data event makes the table read every row again, which rebuilds viewToModel in the
        // new order. The header is repainted so its drawing reflects the new status.
        fireTableDataChanged();
        if (tableHeader != null)
            tableHeader.repaint();
    }

    private void clearSortingState()
    {
        viewToModel = null;
        modelToView = null;
    }

    private Integer[] getViewToModel()
    {
        if (viewToModel == null)
        {
            // With no wrapped model, the order is empty.
            int rowCount = tableModel == null ? 0 : tableModel.getRowCount();
            Integer[] rows = new Integer[rowCount];
            for (int row = 0; row < rowCount; row++)
                rows[row] = row;
            if (isSorting())
            {
                // Captured at sort time for the anonymous comparator.
                final int column = sortingColumn;
                final int direction = sortingStatus;
                Arrays.sort(rows, new Comparator<Integer>()
                {
                    public int compare(Integer row1, Integer row2)
                    {
                        // Example: when sorting descending, values 5 and 3 give compareValues 1,
                        // which times -1 becomes -1, so 5 comes first. Arrays.sort on objects is
                        // stable, so rows with equal values keep their model order.
                        return direction * compareValues(tableModel.getValueAt(row1, column), tableModel.getValueAt(row2, column));
                    }
                });
            }
            viewToModel = rows;
        }
        return viewToModel;
    }

    /**
     * Nulls come first; values of the same Comparable class are compared as such, others by
     * their text, ignoring case.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected int compareValues(Object value1, Object value2)
    {
        // Also covers two nulls.
        if (value1 == value2)
            return 0;
        if (value1 == null)
            return -1;
        if (value2 == null)
            return 1;
        // The same class is required because compareTo across classes can throw
        // ClassCastException. So Integer 9 and Integer 10 sort numerically with 9 first, but
        // Integer 10 and Long 9 compare as the texts "10" and "9", which puts 10 first.
        if (value1 instanceof Comparable && value1.getClass() == value2.getClass())
            return ((Comparable) value1).compareTo(value2);
        return value1.toString().compareToIgnoreCase(value2.toString());
    }

    /**
     * @return the row of the wrapped model shown at the given row of this one
     */
    public int modelIndex(int viewIndex)
    {
        // Throws ArrayIndexOutOfBoundsException for a view row outside 0 to rowCount-1.
        return getViewToModel()[viewIndex];
    }

    /**
     * @return the row of this model that shows the given row of the wrapped model
     */
    public int viewIndex(int modelIndex)
    {
        if (modelToView == null)
        {
            // Example: a viewToModel of [2, 0, 1] gives a modelToView of [1, 2, 0].
            Integer[] rows = getViewToModel();
            modelToView = new int[rows.length];
            for (int row = 0; row < rows.length; row++)
                modelToView[rows[row]] = row;
        }
        return modelToView[modelIndex];
    }

    public int getRowCount()
    {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    public int getColumnCount()
    {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        // Column calls are passed through untranslated, since only rows are reordered.
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column)
    {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column)
    {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column)
    {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        // The write goes to the wrapped model's row. If that model then fires an event, the sort
        // is rebuilt and the edited row may move.
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}
