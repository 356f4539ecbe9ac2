/*
 * Copies all rows of every source table except VERSION_ into the table of the same name in the
 * target database. For each table it builds a select over all columns with a read access, then
 * inserts each row through a DatabaseCopyAccessImpl. Values are paired with target columns by
 * position, and identity insert is enabled around each table's inserts. The handler is told of
 * each copied row, and a single commit follows the last table.
 */
package com.callazo.green.xdatabase.impl.copy;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.DatabaseImpl;
import com.callazo.green.xdatabase.impl.DatabaseReadAccessImpl;
import com.callazo.green.xdatabase.impl.columns.ColumnFactory;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.SQLException;

public class DatabaseCopyHelper {
    public void copyData(DatabaseImpl source, DatabaseImpl target, CopyMessageHandler messageHandler) throws SQLException, DatabaseException {
        // Reads use the blob fetching strategy of the source's bridge, which may differ from the
        // target's.
        DatabaseReadAccessImpl reader = new DatabaseReadAccessImpl(source, source.getBridge().getBlobResultSetFetchingStrategy());
        DatabaseCopyAccessImpl writer = new DatabaseCopyAccessImpl(target);
        try {
            for (TableDefinition oldTable : source.getDefinition().getTables()) {
                // Case-insensitive, so "version_" is skipped as well.
                if (oldTable.getName().equalsIgnoreCase("VERSION_")) {
                    continue;
                }

                SQLType<?>[] oldColumns = ColumnFactory.createTypeArrayFromDefinitions(oldTable.getColumns(), true);

                Result results = reader.execute(source.buildSelect(oldColumns));

                TableDefinition newTable = target.getDefinition().getTable(oldTable.getName());
                // Target tables are looked up by the source table's name; a missing one aborts the
                // copy with DatabaseException before any row of that table is written.
                if (newTable == null)
                    throw new DatabaseException("Copy error: table " + oldTable.getName() + " missing in target database");

                Column<?>[] newColumns = ColumnFactory.createColumnArrayFromDefinitions(newTable.getColumns(), true);
                // Columns are matched by index only, so both tables must list the same columns in
                // the same order. The assert is checked only when assertions are enabled.
                assert oldColumns.length == newColumns.length;

                writer.enableIdentityInsert(newTable);
                while (results.next()) {
                    SetExpression[] insertSetExpr = createSetExpressionArrayFromResult(newColumns, oldColumns, results);
                    //noinspection unchecked
                    writer.execute(target.buildInsert(insertSetExpr));
                    messageHandler.rowCopied();
                }

                writer.disableIdentityInsert(newTable);
            }
            // Commit is called once, after every table has been copied.
            writer.commit();
        } finally {
            // Both accesses are closed whether the copy succeeds or throws.
            reader.close();
            writer.close();
        }
    }

    /**
     * For each index i, reads the current row's value using the type of source column i and builds
     * a SET for target column i. For example, source [ID, NAME] and target [ID, NAME] give ID =
     * row's ID and NAME = row's NAME. The arrays must be the same length, or the loop overruns
     * types.
     */
    private static SetExpression[] createSetExpressionArrayFromResult(Column[] columns, SQLType[] types, Result result) throws DatabaseException {
        SetExpression[] expressions = new SetExpression[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            SQLType type = types[i];
            //noinspection unchecked
            expressions[i] = column.set(result.get(type));
        }
        return expressions;
    }
}
