/*
 * Describes a database schema in memory: a named database holds table definitions, and each table
 * holds columns, indexes, foreign-key constraints and extra statements, all built up by add calls
 * and read back through getters. Indexes and constraints refer to ColumnDefinition objects rather
 * than to names, so a table's columns must be added before any index or constraint that names
 * them. A foreign table must likewise already hold the column a constraint points at. Lookups by
 * name are linear scans that return the first exact match or null, and getters hand out the live
 * lists, so changes made through them alter the definition.
 */
package com.callazo.green.core.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the layout of the database.  This includes information about the 
 * database itself such as table names and underlying columns.
 *
 */

public class DatabaseDefinition {
    /**
     * Flags passed to addColumn in place of bare booleans; ColumnDefinition turns each into a
     * boolean by comparing it with TRUE.
     */
    public enum PrimaryKey {TRUE, FALSE}
    public enum AllowNulls {TRUE, FALSE}

    private String name;
    /**
     * Kept in insertion order; getTables returns this list itself, not a copy.
     */
    private List<TableDefinition> tables;

    public DatabaseDefinition(String name) {
        this.name = name;
        tables = new ArrayList<>();
    }

    public void addTable(TableDefinition table) {
        this.tables.add(table);
    }

    public String getName() {
        return name;
    }

    public List<TableDefinition> getTables() {
        return tables;
    }

    /**
     * Scans in insertion order with a case-sensitive equals, so with duplicate names the first one
     * added wins; returns null when no table matches.
     */
    public TableDefinition getTable(String tabName) {
        for (TableDefinition tableDefinition : tables) {
            if (tableDefinition.getName().equals(tabName)) {
                return tableDefinition;
            }
        }

        return null;
    }

    /**
     * The name and the two create flags are fixed at construction; only deleted, autoDelete and
     * the contents of the lists change afterwards.
     */
    static public class TableDefinition {
        private final String name;
        private final List<String> extraStmts;
        private final List<ColumnDefinition> columns;
        private final List<IndexDefinition> indices;
        private final List<ForeignKeyConstraint> constraints;
        private final boolean autoCreate;
        private final boolean protoType;

        private boolean deleted;
        /**
         * Starts true whichever constructor is used and changes only through setAutoDelete.
         */
        private boolean autoDelete = true;

        /**
         * Shorthand for autoCreate true, protoType false and not deleted.
         */
        public TableDefinition(String name) {
            this(name, true, false);
        }

        /**
         * Same defaults as the one-argument form, but lets the caller mark the table deleted from
         * the start.
         */
        public TableDefinition(String name, boolean deleted) {
            this(name, true, false, deleted);
        }
        
        public TableDefinition(String name, boolean autoCreate, boolean protoType) {
            this(name, autoCreate, protoType, false);
        }

        private TableDefinition(String name, boolean autoCreate, boolean protoType, boolean deleted) {
            this.autoCreate = autoCreate;
            this.protoType = protoType;
            this.deleted = deleted;
            this.name = name;
            extraStmts = new ArrayList<>();
            columns = new ArrayList<>();
            indices = new ArrayList<>();
            constraints = new ArrayList<>();
        }

        public void addExtraStmt(String stmt) {
            extraStmts.add(stmt);
        }

        /**
         * Columns keep the order of these calls, which is also the order of the primary-key
         * columns in getPrimaryKey; typeSize is stored as given.
         */
        public void addColumn(String colName, PrimaryKey pk, DBDataType type, int typeSize, AllowNulls an) {
            columns.add(new ColumnDefinition(colName, pk, type, typeSize, an));
        }

        /**
         * Create a unique index on the specified columns.
         * @param indexName name of index
         * @param indices the names of the columns (must have already been added) that participate in this index
         */
        public void addUniqueIndex(String indexName, String... indices) {
            // Each name is resolved now through getColumn, so a column added later is not picked
            // up, and a name not yet added puts null into the list.
            List<ColumnDefinition> colDefs = new ArrayList<>(indices.length);
            for (String colName : indices) {
                colDefs.add(getColumn(colName));
            }
            // The list built above is handed to the index as is, with isUnique set; an empty name
            // list gives an index with no columns.
            this.indices.add(new IndexDefinition(indexName, colDefs, true));
        }

        /**
         * Create a (non unique) index on the specified columns.
         * @param indexName name of index
         * @param indices the names of the columns (must have already been added) that participate in this index
         */
        public void addIndex(String indexName, String... indices) {
            List<ColumnDefinition> colDefs = new ArrayList<>(indices.length);
            for (String colName : indices) {
                colDefs.add(getColumn(colName));
            }
            // Same as addUniqueIndex except that the two-argument IndexDefinition constructor
            // leaves isUnique false.
            this.indices.add(new IndexDefinition(indexName, colDefs));
        }
        
        /**
         * Both columns are looked up at call time: the local one in this table and the foreign one
         * in foreignTable, which must already have it; a null foreignTable throws
         * NullPointerException.
         */
        public void addForeignKeyConstraint(String conName, String localColumn, TableDefinition foreignTable, String foreignColumn) {
            ColumnDefinition localColDef = getColumn(localColumn);
            ColumnDefinition foreignColDef = foreignTable.getColumn(foreignColumn);
            constraints.add(new ForeignKeyConstraint(conName, localColDef, foreignTable, foreignColDef));
        }

        public String getName() {
            return name;
        }

        /**
         * Live list; adding through it bypasses addColumn but is still seen by getColumn and
         * getPrimaryKey.
         */
        public List<ColumnDefinition> getColumns() {
            return columns;
        }

        public List<IndexDefinition> getIndices() {
            return indices;
        }

        public List<ForeignKeyConstraint> getConstraints() {
            return constraints;
        }

        public List<String> getExtraStmts() {
            return extraStmts;
        }

        public boolean isAutoCreate() {
            return autoCreate;
        }

        public boolean isProtoType() {
            return protoType;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isAutoDelete() {
            return autoDelete;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public void setAutoDelete(boolean autoDelete) {
            this.autoDelete = autoDelete;
        }

        /**
         * Linear, case-sensitive scan returning the first column with this name, or null.
         */
        public ColumnDefinition getColumn(String colName) {
            for (ColumnDefinition columnDefinition : columns) {
                if (columnDefinition.getName().equals(colName)) {
                    return columnDefinition;
                }
            }

            return null;
        }

        /**
         * Built fresh on each call from the columns whose primary flag is set, in column order. It
         * is not stored in indices, so getIndex never returns it, and with no primary columns its
         * column list is empty.
         */
        public IndexDefinition getPrimaryKey() {
            List<ColumnDefinition> primaryKeyCols = new ArrayList<>();
            for (ColumnDefinition columnDefinition : columns) {
                if (columnDefinition.isPrimary()) {
                    primaryKeyCols.add(columnDefinition);
                }
            }

            // The name is a fixed label, and the index is non-unique because the two-argument
            // constructor is used.
            return new IndexDefinition("[Primary Key]", primaryKeyCols);
        }

        public IndexDefinition getIndex(String indexName) {
            for (IndexDefinition indexDefinition : indices) {
                if (indexDefinition.getName().equals(indexName)) {
                    return indexDefinition;
                }
            }

            return null;
        }
    }

    static public class ColumnDefinition {
        private String name;
        private boolean isPrimary;
        private DBDataType type;
        private int typeSize;
        private boolean allowNull;

        /**
         * Package-private, so tables create columns only through addColumn; any flag value other
         * than TRUE becomes false here.
         */
        ColumnDefinition(String name, PrimaryKey pk, DBDataType type, int typeSize, AllowNulls an) {
            this.name = name;
            isPrimary = pk == PrimaryKey.TRUE;
            this.type = type;
            this.typeSize = typeSize;
            this.allowNull = an == AllowNulls.TRUE;
        }

        public String getName() {
            return name;
        }

        public DBDataType getType() {
            return type;
        }

        public int getTypeSize() {
            return typeSize;
        }

        public boolean allowNull() {
            return allowNull;
        }

        public boolean isPrimary() {
            return isPrimary;
        }
    }

    static public class IndexDefinition {
        private String name;
        private List<ColumnDefinition> columns;
        private boolean isUnique;

        /**
         * Keeps the caller's list reference, so later changes to that list show through
         * getColumns.
         */
        IndexDefinition(String name, List<ColumnDefinition> columns, boolean isUnique) {
            this.name = name;
            this.columns = columns;
            this.isUnique = isUnique;
        }

        IndexDefinition(String name, List<ColumnDefinition> columns) {
            this(name, columns, false);
        }

        public String getName() {
            return name;
        }

        public List<ColumnDefinition> getColumns() {
            return columns;
        }

        public boolean isUnique() {
            return isUnique;
        }
    }
    
    /**
     * Holds the resolved column objects and the foreign table itself; a column is null if its name
     * was not found when the constraint was added.
     */
    static public class ForeignKeyConstraint {
        private String name;
        private ColumnDefinition localColumn;
        private TableDefinition foreignTable;
        private ColumnDefinition foreignColumn;
        
        public ForeignKeyConstraint(String name, ColumnDefinition localColumn, TableDefinition foreignTable, ColumnDefinition foreignColumn) {
            this.name = name;
            this.localColumn = localColumn;
            this.foreignTable = foreignTable;
            this.foreignColumn = foreignColumn;
        }

        public String getName() {
            return name;
        }

        public ColumnDefinition getLocalColumn() {
            return localColumn;
        }

        public TableDefinition getForeignTable() {
            return foreignTable;
        }

        public ColumnDefinition getForeignColumn() {
            return foreignColumn;
        }
    }
}
