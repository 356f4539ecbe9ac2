package com.callazo.green.config.ui.utility;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Table model that shows the rows of another model sorted by one column, without changing that
 * model. Clicking a column header of the table sorts by that column; clicking the same header
 * again reverses the order. Reads, edits and editability are passed on to the underlying row.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
    private TableModel model;
    /**
     * rowIndexes[viewRow] is the model row shown at viewRow; its length is the number of rows
     * shown.
     */
    private int[] rowIndexes = new int[0];
    private int sortColumn = -1;
    private boolean ascending = true;

    public TableSorter()
    {
    }

    public TableSorter(TableModel model)
    {
        setModel(model);
    }

    public TableModel getModel()
    {
        return model;
    }

    /**
     * The old model's listener is removed so its events no longer reach this sorter. The new model
     * is shown in its own order until the next sort.
     */
    public void setModel(TableModel model)
    {
        if (this.model != null)
            this.model.removeTableModelListener(this);
        this.model = model;
        model.addTableModelListener(this);
        reallocateIndexes();
        fireTableStructureChanged();
    }

    private void reallocateIndexes()
    {
        // Identity mapping: view row i shows model row i.
        int rowCount = model == null ? 0 : model.getRowCount();
        rowIndexes = new int[rowCount];
        for (int row = 0; row < rowCount; row++)
            rowIndexes[row] = row;
    }

    /**
     * The row of the underlying model shown at the given row.
     */
    public int getModelRow(int viewRow)
    {
        // A view row out of range throws ArrayIndexOutOfBoundsException.
        return rowIndexes[viewRow];
    }

    public void sortByColumn(int column)
    {
        sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean ascending)
    {
        this.sortColumn = column;
        this.ascending = ascending;
        sort();
        fireTableDataChanged();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sort()
    {
        // Rebuilt when the row count differs, so no index points past the end of the model.
        if (rowIndexes.length != model.getRowCount())
            reallocateIndexes();
        // With no sort column, or one out of range after a column change, rows keep their current
        // order.
        if (sortColumn < 0 || sortColumn >= model.getColumnCount())
            return;
        // Nulls sort first. Values of the same Comparable class compare naturally. Anything else
        // compares as text, ignoring case: Integer 10 against String "9" compares "10" with "9",
        // so 10 comes first.
        Comparator<Object> valueComparator = (a, b) -> {
            if (a == null)
                return b == null ? 0 : -1;
            if (b == null)
                return 1;
            if (a instanceof Comparable && a.getClass().isInstance(b))
                return ((Comparable) a).compareTo(b);
            return a.toString().compareToIgnoreCase(b.toString());
        };
        List<Integer> rows = new ArrayList<Integer>();
        for (int row : rowIndexes)
            rows.add(row);
        // A stable sort keeps equal rows in model order.
        rows.sort((row1, row2) -> {
            int result = valueComparator.compare(model.getValueAt(row1, sortColumn), model.getValueAt(row2, sortColumn));
            // Negating also moves null rows to the end in descending order.
            return ascending ? result : -result;
        });
        for (int i = 0; i < rowIndexes.length; i++)
            rowIndexes[i] = rows.get(i);
    }

    /**
     * Clicking a header sorts by its column; a second click on the same column reverses the order.
     */
    public void addMouseListenerToHeaderInTable(final JTable table)
    {
        table.setColumnSelectionAllowed(false);
        final JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // columnAtPoint gives -1 when the click is outside every column.
                int viewColumn = header.columnAtPoint(e.getPoint());
                if (viewColumn < 0)
                    return;
                // The header gives a view index; converting it keeps sorting correct after the
                // user reorders columns.
                int column = table.convertColumnIndexToModel(viewColumn);
                // A click on another column sorts ascending; a click on the current column flips
                // the direction.
                boolean newAscending = column != sortColumn || !ascending;
                sortByColumn(column, newAscending);
            }
        });
    }

    public void tableChanged(TableModelEvent e)
    {
        // HEADER_ROW marks a structure change, so it is passed on as one and the table rebuilds
        // its columns.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
        {
            reallocateIndexes();
            sort();
            fireTableStructureChanged();
            return;
        }
        // An edit of rows already shown keeps the current order, so an edited row does not jump
        // away from the user; added or removed rows are sorted in.
        if (e.getType() != TableModelEvent.UPDATE || rowIndexes.length != model.getRowCount())
        {
            reallocateIndexes();
            sort();
        }
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return model == null ? 0 : rowIndexes.length;
    }

    public int getColumnCount()
    {
        return model == null ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return model.getColumnClass(column);
    }

    public Object getValueAt(int row, int column)
    {
        // row is a view row, translated through rowIndexes; the column is passed unchanged.
        return model.getValueAt(rowIndexes[row], column);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return model.isCellEditable(rowIndexes[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        model.setValueAt(value, rowIndexes[row], column);
    }
}
