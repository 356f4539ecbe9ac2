package com.callazo.green.xdatabase.impl.definition;

import com.callazo.green.addonsupport.xdatabase.ForeignKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Foreign key from a list of local columns to an equal-length list of columns on one foreign
 * table. The two lists are matched by position.
 */
public class ForeignKeyImpl implements ForeignKey {
    private final String name;
    private final TableDefinition table;
    private final List<ColumnDefinition> localColumns;

    private final TableDefinition foreignTable;
    private final List<ColumnDefinition> foreignColumns;

    public ForeignKeyImpl(TableDefinition table, String name, List<ColumnDefinition> localColumns, TableDefinition foreignTable, List<ColumnDefinition> foreignColumns) {
        this.table = table;
        this.name = name;
        // Both column lists are copied, so later changes to the caller's lists do not affect this
        // key.
        this.localColumns = new ArrayList<>(localColumns);
        this.foreignTable = foreignTable;
        this.foreignColumns = new ArrayList<>(foreignColumns);
    }

    /**
     * Re-targets a copied key to a cloned table. oldColumns and newColumns must be parallel lists,
     * so a column at index i in the old table maps to index i in the new one.
     */
    public ForeignKeyImpl(ForeignKeyImpl oldDef, TableDefinition tableDef, List<ColumnDefinition> oldColumns, List<ColumnDefinition> newColumns) {
        table = tableDef;
        name = oldDef.name;

        localColumns = new ArrayList<>(oldDef.localColumns.size());
        for (ColumnDefinition column : oldDef.localColumns) {
            // If a column is not in oldColumns, indexOf gives -1 and get throws
            // IndexOutOfBoundsException.
            int i = oldColumns.indexOf(column);
            localColumns.add(newColumns.get(i));
        }

        // A key to the table itself points at the new table; any other foreign table is looked up
        // by name in the new table's database. That table must already be in the database, or
        // this gives null.
        foreignTable = oldDef.foreignTable == oldDef.table ? tableDef
                : tableDef.getDatabaseDefinition().getTable(oldDef.foreignTable.getName());

        foreignColumns = new ArrayList<>(oldDef.foreignColumns.size());
        for (ColumnDefinition column : oldDef.foreignColumns) {
            // Foreign columns are looked up by name in the new foreign table.
            foreignColumns.add(foreignTable.getColumn(column.getName()));
        }
    }

    public String getName() {
        return name;
    }

    public TableDefinition getLocalTableDefinition() {
        return table;
    }

    /*
    * All the local columns which comprise the constraint. Matches those described in {@link #getForeignColumnNames()}
    * */
    public String[] getLocalColumnNames() {
        return getColumnNames(localColumns);
    }

    public List<ColumnDefinition> getLocalColumns() {
        return Collections.unmodifiableList(localColumns);
    }
    /**
     * The name of the table which, in conjunction with the fields described in the {@link #getForeignColumns()} method,
     * demonstrates a foreign key constraint. Not the table whose constraint this is. That one can be found in {@link #getLocalTableDefinition}.
     * @return The name of the foreign table.
     */
    public String getForeignTableName() {
        return foreignTable.getName();
    }

    public TableDefinition getForeignTableDefinition() {
        return foreignTable;
    }

    /*
    * All the columns on the foreign table which form the other side of the constraint.
    * */
    public List<ColumnDefinition> getForeignColumns() {
        return Collections.unmodifiableList(foreignColumns);
    }

    public String[] getForeignColumnNames() {
        return getColumnNames(foreignColumns);
    }

    /**
     * Returns the column names in list order, so the local and foreign arrays stay matched
     * position by position.
     */
    private String[] getColumnNames(List<ColumnDefinition> columns) {
        String[] result = new String[columns.size()];
        int i=0;
        for(ColumnDefinition column : columns) {
            result[i++] = column.getName();
        }
        return result;
    }

}
