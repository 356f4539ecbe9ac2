package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition.ColumnDefinition;
import com.callazo.green.core.database.DatabaseDefinition.IndexDefinition;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeDBHelper
{

    private static final CJTrace trace = new CJTrace(UpgradeDBHelper.class);

    private JdbcBridge bridge;

    public UpgradeDBHelper(JdbcBridge bridge)
    {
        this.bridge = bridge;
    }

    /**
     * Compares the defined schema with the live database metadata and returns only tables needing
     * a change; an unchanged table adds nothing.
     */
    public List<TableUpgradeData> getDatabaseUpgradeData(DatabaseDefinition dbDefinition) throws DatabaseException
    {
        List<TableUpgradeData> dataList = new ArrayList<TableUpgradeData>();

        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();

            for (TableDefinition td: dbDefinition.getTables()) {
                // If this is the lock table, and the database does not use database locking
                // then we just want to continue onto the next table
                if (td.getName().equalsIgnoreCase("CJ_LOCK") && !bridge.usesDatabaseLocking()) {
                    continue;
                }

                TableUpgradeData data = new TableUpgradeData(td);

                // A deleted table is dropped only when it is also marked auto-delete; otherwise it
                // is left as it is, neither created nor altered.
                if (td.isDeleted() && td.isAutoDelete()) {
                    data.type = ChangeType.REMOVED;
                    dataList.add(data);
                    if (trace.general)
                        trace.info("Found that table "+td.getName()+" needs to be removed/dropped/deleted");
                } else if (td.isDeleted()) {
                    continue;
                } else if (isTableNew(dmd, td)) {
                    data.type = ChangeType.ADDED;
                    dataList.add(data);
                    if (trace.general)
                        trace.info("Found that table "+td.getName()+" needs to be added");
                } else {
                    if (trace.general)
                        trace.info("Finding differences for table " + td.getName());

                    data.columnData = getColumnsUpgradeData(dmd, td);
                    data.pkData = getPrimaryKeysUpgradeData(dmd, td);
                    data.indexData = getIndicesUpgradeData(dmd, td);

                    // pkData is null when the primary key matches, so null means no change.
                    if (!data.columnData.isEmpty() || data.pkData != null || !data.indexData.isEmpty()) {
                        data.type = ChangeType.MODIFIED;
                        dataList.add(data);
                    }
                }
            }
        } catch (SQLException e) {
            if (trace.on) {
                trace.error("Exception: ", e);
            }
            throw bridge.convertException(e);
        } finally {
            bridge.closeMetaData(dmd);
        }

        return dataList;
    }

    enum ChangeType {
        MODIFIED,
        ADDED,
        REMOVED
    }

    static class TableUpgradeData {
        TableDefinition td;
        ChangeType type;
        List<ColumnUpgradeData> columnData;
        IndexUpgradeData pkData;
        List<IndexUpgradeData> indexData;

        TableUpgradeData(TableDefinition td)
        {
            this.td = td;
        }
    }

    static class ColumnUpgradeData {
        String columnName;
        ChangeType type;



        ColumnUpgradeData(String columnName, ChangeType type)
        {
            this.columnName = columnName;
            this.type = type;
        }
    }

    static class IndexUpgradeData {
        String indexName;
        ChangeType type;

        IndexUpgradeData(String indexName, ChangeType type)
        {
            this.indexName = indexName;
            this.type = type;
        }
    }

    private boolean isTableNew(DatabaseMetaData dmd, TableDefinition td) throws SQLException
    {
        try (ResultSet tablesRS = BaseDB.getProperty(BaseDB.PropertyResultSetType.Tables, dmd, td)) {
            return !tablesRS.next();
        }
    }

    private List<ColumnUpgradeData> getColumnsUpgradeData(DatabaseMetaData dmd, TableDefinition td) throws SQLException
    {
        List<ColumnUpgradeData> upgradeData = new ArrayList<ColumnUpgradeData>();

        try (ResultSet rs = BaseDB.getProperty(BaseDB.PropertyResultSetType.Columns, dmd, td)) {

            List<ColumnDefinition> definedColumnsCopy = new ArrayList<>(td.getColumns());

            while (rs.next()) {
                // Column 4 is COLUMN_NAME, 6 TYPE_NAME, 7 COLUMN_SIZE in the JDBC getColumns
                // result; names are upper-cased to match the definitions.
                String dbColumnName = rs.getString(4).toUpperCase();
                String dbType = rs.getString(6);
                int dbSize = rs.getInt(7);

                ColumnDefinition definedColumn = td.getColumn(dbColumnName);
                if (definedColumn != null) { // We have found this column
                    // Whatever stays in the copy after the scan is defined but absent from the
                    // database and is reported as ADDED.
                    definedColumnsCopy.remove(definedColumn);

                    // Verify the type
                    if (!bridge.verifyType(definedColumn.getType(), definedColumn.getTypeSize(), dbType, dbSize)) {
                        upgradeData.add(new ColumnUpgradeData(dbColumnName, ChangeType.MODIFIED));
                        if (trace.general)
                            trace.info("Type mismatch for "+definedColumn.getName()+" (defined: "+definedColumn.getType()
                                   +"("+definedColumn.getTypeSize()+"), found: "+dbType+"("+dbSize+")");
                    }
                } else { // We have a column that shouldn't be here
                    upgradeData.add(new ColumnUpgradeData(dbColumnName, ChangeType.REMOVED));
                    if (trace.general)
                        trace.info("Found unwanted column "+dbColumnName);
                }
            }

            for (ColumnDefinition colDef : definedColumnsCopy) {
                upgradeData.add(new ColumnUpgradeData(colDef.getName(), ChangeType.ADDED));
                if (trace.general)
                    trace.info("Found missing column "+colDef.getName());
            }
        }

        return upgradeData;
    }

    private IndexUpgradeData getPrimaryKeysUpgradeData(DatabaseMetaData dmd, TableDefinition td) throws SQLException
    {
        // Enter the column names in the correct order based on the column id returned from the primary key
        // query, i.e. the first column will be the first column the array etc.
        // If the database has missing primary key columns, a null value will be set instead
        ArrayList<String> indexColumns = new ArrayList<String>(0);

        String databasePrimaryKeyName = null;
        try (ResultSet rs = BaseDB.getProperty(BaseDB.PropertyResultSetType.PrimaryKeys, dmd, td)) {
            while (rs.next()) {
                // In getPrimaryKeys, column 4 is COLUMN_NAME, 5 KEY_SEQ (1-based) and 6 PK_NAME.
                String columnName = rs.getString(4).toUpperCase();
                short columnIdx = rs.getShort(5);
                databasePrimaryKeyName = rs.getString(6);

                //the column index is one-based while the list is zero-based
                //grow the list up to this column index
                while (indexColumns.size() < columnIdx)  {
                    indexColumns.add(null);
                }
                indexColumns.set((columnIdx-1), columnName);
            }
        }

        List<String> columns = new ArrayList<String>();
        for (ColumnDefinition column : td.getPrimaryKey().getColumns()) {
            columns.add(column.getName());
        }

        if (!indexColumns.equals(columns)) {

            // No rows came back, so the database has no primary key; the returned name is null.
            if (databasePrimaryKeyName == null) {
                if (trace.general)
                    trace.info("Found missing primary key");
                // We do not have the primary key defined we expect
                return new IndexUpgradeData(databasePrimaryKeyName, ChangeType.ADDED);
            } else if (columns.isEmpty()) {
                // We should not have the primary key
                if (trace.general)
                    trace.info("Found unwanted primary key ("+indexColumns+")");
                return new IndexUpgradeData(databasePrimaryKeyName, ChangeType.REMOVED);
            } else {
                // the primary key is wrong
                if (trace.general)
                    trace.info("Found different primary key (defined: "+columns+", found: "+indexColumns+")");
                return new IndexUpgradeData(databasePrimaryKeyName, ChangeType.MODIFIED);
            }
        }
        return null;
    }

    private List<IndexUpgradeData> getIndicesUpgradeData(DatabaseMetaData dmd, TableDefinition td) throws SQLException
    {
        Map<IndexDefinition, ArrayList<String>> foundIndices = new HashMap<IndexDefinition, ArrayList<String>>();
        try (ResultSet rs = BaseDB.getProperty(BaseDB.PropertyResultSetType.Indices, dmd, td)) {
            while (rs.next()) {
                // Column 6 is INDEX_NAME, null for table-statistics rows in the JDBC getIndexInfo
                // result.
                String dbIndexName = rs.getString(6);
                if (dbIndexName == null) {
                    continue; // Not an index, skip this row
                }

                IndexDefinition definedIndex = td.getIndex(dbIndexName.toUpperCase()); // It will always be uppercase in the database
                // Indexes that are not defined are never reported for removal.
                if (definedIndex == null) { // Unwanted index, so we don't care
                    continue;
                }

                // Enter the column names in the correct order based on the column id returned from the index
                // query, i.e. the first column will be the first column the array etc.
                // If the database has missing index columns, a null value will be set instead
                short columnIdx = rs.getShort(8);
                String columnName = rs.getString(9).toUpperCase();

                ArrayList<String> foundColumns = foundIndices.get(definedIndex);
                if (foundColumns == null) {
                    foundColumns = new ArrayList<String>(0);
                    foundIndices.put(definedIndex, foundColumns);

                }

                //the column index is one-based while the list is zero-based
                //grow the list up to this column index
                while (foundColumns.size() < columnIdx) {
                    foundColumns.add(null);
                }
                foundColumns.set(columnIdx-1, columnName);
            }
        }

        List<IndexUpgradeData> upgradeData = new ArrayList<IndexUpgradeData>();
        for (IndexDefinition index : td.getIndices()) {
            List<String> foundColumns = foundIndices.get(index);
            if (foundColumns == null) {
                // We find that the index is missing
                upgradeData.add(new IndexUpgradeData(index.getName(), ChangeType.ADDED));
                if (trace.general)
                    trace.info("Found missing index "+index.getName());
            } else {
                List<String> columns = new ArrayList<String>(index.getColumns().size());
                for (ColumnDefinition column : index.getColumns()) {
                    columns.add(column.getName());
                }

                if (!foundColumns.equals(columns)) {
                    // We find that the index is wrong
                    upgradeData.add(new IndexUpgradeData(index.getName(), ChangeType.MODIFIED));
                    if (trace.general)
                        trace.info("Found different index "+index.getName()+" (defined: "+columns+",found: "+foundColumns+")");
                }
            }
        }

        return upgradeData;
    }
}
