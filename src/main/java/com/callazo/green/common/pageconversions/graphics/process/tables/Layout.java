package com.callazo.green.common.pageconversions.graphics.process.tables;

import java.util.List;

import org.jdom.Element;

/**
 * The grid of a source table: how many rows it has and how many columns its widest row spans.
 */
public class Layout {
    private final Element table;
    private final int rowCount;
    private final int columnCount;

    /**
     * Private: layouts are made only through getInstance, which measures the table once.
     */
    private Layout(Element table, int rowCount, int columnCount) {
        this.table = table;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    /**
     * @param table   a table element, already fixed up by the manager
     * @param manager the manager that registers it
     */
    public static Layout getInstance(Element table, TableLayoutManager manager) {
        // Only direct tr children count, so rows nested inside thead or tbody are not seen here.
        List rows = table.getChildren("tr");
        int columns = new TableUtilities().getNumberOfCellsFromInputTable(table);
        return new Layout(table, rows.size(), columns);
    }

    public Element getTable() {
        return table;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }
}
