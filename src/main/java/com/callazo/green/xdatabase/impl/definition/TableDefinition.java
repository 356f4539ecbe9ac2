/*
 * Builds the definition of one table: its columns, secondary indices, primary key, foreign key
 * constraints and at most one auto-incrementing column. Columns come from addColumn and are then
 * passed by reference to the index, key and constraint methods. The copying constructor clones a
 * table into another database: columns first, then indices, constraints and primary key are
 * rebuilt by position against the new columns, and the auto-incrementing column is found by name.
 */
package com.callazo.green.xdatabase.impl.definition;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.xdatabase.impl.NameValidator;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableDefinition {
    /**
     * Shared by the empty primary key a new table starts with and by any key set later.
     */
    private static final String PRIMARY_KEY_INDEX_NAME = "[Primary Key]";

    private final DatabaseDefinition database;

    private final String name;
    private final List<ColumnDefinition> columns;
    private final List<IndexDefinition> indices;
    private final List<ForeignKeyImpl> constraints;
    private IndexDefinition primaryKey;
    private ColumnDefinition autoIncrementingColumn;

    public TableDefinition(DatabaseDefinition database, String name) {
        this.database = database;
        this.name = name;
        columns = new ArrayList<>();
        indices = new ArrayList<>();
        constraints = new ArrayList<>();
        // A new table starts with an empty, non-unique primary key, so isPrimaryKey returns false
        // for every column until setPrimaryKey is called.
        primaryKey = new IndexDefinition(this, PRIMARY_KEY_INDEX_NAME);

        // Runs last so that getDatabaseDefinition already returns the database passed in.
        NameValidator.validateTableName(name, getDatabaseDefinition());
    }

    public TableDefinition(TableDefinition oldDef, DatabaseDefinition database) {
        this.database = database;
        this.name = oldDef.name;

        // Columns must be copied before indices, constraints and the primary key, because those
        // copies map old columns to new ones by their position in oldDef.columns and this.columns.
        this.columns = new ArrayList<>(oldDef.columns.size());
        for (ColumnDefinition oldCol : oldDef.columns)
            columns.add(new ColumnDefinition(oldCol, this));

        this.indices = new ArrayList<>(oldDef.indices.size());
        for (IndexDefinition oldIdx : oldDef.indices)
            indices.add(new IndexDefinition(oldIdx, this, oldDef.columns, this.columns));

        constraints = new ArrayList<>(oldDef.constraints.size());
        // A foreign key to another table finds that table by name in the new database, so the
        // target must already be there; a key to this table itself points at the copy.
        for (ForeignKeyImpl oldFk : oldDef.constraints)
            constraints.add(new ForeignKeyImpl(oldFk, this, oldDef.columns, this.columns));

        this.primaryKey = new IndexDefinition(oldDef.primaryKey, this, oldDef.columns, this.columns);

        autoIncrementingColumn = oldDef.autoIncrementingColumn == null ? null
                : getColumn(oldDef.autoIncrementingColumn.getName());
    }

    public ColumnDefinition addColumn(String colName, int sqlType, int typeSize, boolean allowsNull) {
        ColumnDefinition definition = new ColumnDefinition(this, sqlType, colName, allowsNull, typeSize);
        // The definition is built first but appended only after validation, so a rejected name
        // leaves the column list unchanged; the validator sees the table without the new column.
        NameValidator.validateColumnName(colName, this);
        columns.add(definition);
        return definition;
    }

    /*A non-unique secondary index.*/
    public void addIndex(String indexName, ColumnDefinition... indexColumns) {
        NameValidator.validateIndexName(indexName, this);
        indices.add(new IndexDefinition(this, indexName, indexColumns));
    }

    /*The primary key of the table.*/
    public void setPrimaryKey(ColumnDefinition... keyColumns) {
        // Replaces the previous primary key entirely; this one is unique, unlike the empty key set
        // in the constructor.
        primaryKey = new IndexDefinition(this, PRIMARY_KEY_INDEX_NAME, true, keyColumns);
    }

    public boolean isPrimaryKey(ColumnDefinition column) {
        return primaryKey != null && primaryKey.getColumns().contains(column);
    }

    /**
     * Checks secondary indices only; a column that appears only in the primary key gives false.
     */
    public boolean isIndex(ColumnDefinition columnDefinition) {
        if (indices == null)
            return false;

        for (IndexDefinition indexDefinition : indices)
            if (indexDefinition.getColumns().contains(columnDefinition))
                return true;

        return false;
    }

    public void setAutoIncrement(ColumnDefinition columnDefinition) {
        // Only java.sql.Types INTEGER, SMALLINT and BIGINT pass; a VARCHAR column, for example,
        // throws. Another call replaces the earlier column, so a table has at most one.
        if (columnDefinition.getSqlType() != Types.INTEGER && columnDefinition.getSqlType() != Types.SMALLINT && columnDefinition.getSqlType() != Types.BIGINT)
            throw new RuntimeException("Auto-incrementing can only be applied to integer, short, or long columns.");

        this.autoIncrementingColumn = columnDefinition;
    }

    public ColumnDefinition getAutoIncrementingColumn() {
        return autoIncrementingColumn;
    }

    public IndexDefinition getPrimaryKey() {
        return primaryKey;
    }

    public ForeignKeyImpl addForeignKeyConstraint(String conName, Column<?>[] localColumns, Column<?>[] foreignColumns) {
        // Checks run in order: local count, matching counts, name validation, then column
        // ownership, so two local columns with one foreign column fail on the count before the
        // name is checked.
        if (localColumns.length == 0)
            throw new RuntimeException("Must specify at least one local column in foreign key constraint \"" + conName + "\"");

        if (localColumns.length != foreignColumns.length)
            throw new RuntimeException("Number of foreign columns must match the number of local columns in foreign key constraint \"" + conName + "\"");

        NameValidator.validateForeignKeyName(conName, this);

        List<ColumnDefinition> localColumnDefs = new ArrayList<>();
        for (Column<?> column : localColumns) {
            // Each Column must be a ColumnPrivate, or the cast throws ClassCastException; its
            // definition must belong to this table.
            ColumnPrivate priv = ((ColumnPrivate) column);
            localColumnDefs.add(priv.getDefinition());
            if (priv.getDefinition().getTableDefinition() != this)
                throw new RuntimeException("Local column used in foreign key constraint \"" + conName + "\" is not from the local table");
        }

        TableDefinition foreignTableDef = null;
        List<ColumnDefinition> foreignColumnDefs = new ArrayList<>();
        for (Column<?> column : foreignColumns) {
            ColumnPrivate priv = ((ColumnPrivate) column);
            foreignColumnDefs.add(priv.getDefinition());
            // The first foreign column fixes the foreign table; each later one must come from that
            // same table object.
            if (foreignTableDef == null)
                foreignTableDef = priv.getDefinition().getTableDefinition();
            else if (priv.getDefinition().getTableDefinition() != foreignTableDef)
                throw new RuntimeException("Foreign columns used in foreign key constraint \"" + conName + "\" must all be from the same table");
        }
        if (foreignTableDef == null)
            throw new RuntimeException("Must specify at least one foreign column in foreign key constraint \"" + conName + "\"");

        ForeignKeyImpl result = new ForeignKeyImpl(this, conName, localColumnDefs, foreignTableDef, foreignColumnDefs);
        constraints.add(result);
        return result;
    }

    public List<ForeignKeyImpl> getForeignKeyConstraints() {
        return Collections.unmodifiableList(constraints);
    }

    public DatabaseDefinition getDatabaseDefinition() {
        return database;
    }

    public String getName() {
        return name;
    }

    public List<ColumnDefinition> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public List<IndexDefinition> getIndices() {
        return Collections.unmodifiableList(indices);
    }

    public ColumnDefinition getColumn(String colName) {
        for (ColumnDefinition column : columns)
            if (column.getName().equals(colName))
                return column;

        return null;
    }

    public IndexDefinition getIndex(String indexName) {
        for (IndexDefinition indexDefinition : indices)
            if (indexDefinition.getName().equals(indexName))
                return indexDefinition;

        return null;
    }

    @Override
    public String toString() {
        // For example, "orders: 3 columns, 1 foreign keys, 2 indices".
        return name + ": " + columns.size() + " columns, " + constraints.size() + " foreign keys, " + indices.size() + " indices";
    }
}
