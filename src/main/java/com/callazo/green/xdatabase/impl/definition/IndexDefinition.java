/*
 * Describes an index over an ordered list of columns of one table, flagged unique or not. The
 * copying constructor rebuilds the column list against a copied table by matching positions in two
 * parallel column lists.
 */
package com.callazo.green.xdatabase.impl.definition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IndexDefinition {
    private final String name;
    private final List<ColumnDefinition> columns;
    private final TableDefinition table;
    private final boolean unique;

    /*A non-unique index.*/
    public IndexDefinition(TableDefinition table, String name, ColumnDefinition... columns) {
        this(table, name, false, columns);
    }

    public IndexDefinition(TableDefinition table, String name, boolean unique, ColumnDefinition... columns) {
        this.name = name;
        // Arrays.asList wraps the given array without copying, so the list is fixed-size and
        // reflects later writes to that array.
        this.columns = Arrays.asList(columns);
        this.table = table;
        this.unique = unique;
    }

    public IndexDefinition(IndexDefinition oldDef, TableDefinition tableDef, List<ColumnDefinition> oldColumns, List<ColumnDefinition> newColumns) {
        this.name = oldDef.name;
        this.table = tableDef;
        this.unique = oldDef.unique;

        columns = new ArrayList<>(oldDef.columns.size());
        for (ColumnDefinition column : oldDef.columns) {
            // Maps each old column to the column at the same position in newColumns, so every old
            // column must be in oldColumns: a miss gives -1 and get(-1) throws. For example, an
            // index on the second old column picks newColumns.get(1).
            int i = oldColumns.indexOf(column);
            columns.add(newColumns.get(i));
        }
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<ColumnDefinition> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public TableDefinition getTable() {
        return table;
    }

    public String[] getColumnNames() {
        String[] results = new String[columns.size()];

        int i = 0;
        for(ColumnDefinition column : columns) {
            results[i++] = column.getName();
        }

        return results;
    }
}
