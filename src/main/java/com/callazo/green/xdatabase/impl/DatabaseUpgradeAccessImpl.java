/*
 * Applies schema changes to an existing database during an upgrade, using the old database's
 * definition as the target while accepting columns that come from the new database's definition.
 * All DDL runs on one extra connection, opened on first use and kept separate from the inherited
 * write connection. Existence checks read metadata that is fetched once from that connection and
 * then cached. Adding or dropping columns, tables and foreign keys first checks whether the object
 * exists, so repeating a step does nothing. DDL text comes from DDLBuilder, and executeSql commits
 * after each statement.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseUpgradeAccess;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.util.DatabaseCreationHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

public class DatabaseUpgradeAccessImpl extends DatabaseWriteAccessImpl implements DatabaseUpgradeAccess {

    /**
     * Built from the old database's bridge, so the generated DDL matches the database being
     * altered.
     */
    private final DDLBuilder builder;
    /**
     * Used only to confirm that a column passed to addColumnWithoutConstraints belongs to the new
     * schema.
     */
    private final DatabaseImpl newDatabase;
    /**
     * Created lazily by getOldDatabaseMetadataAcess and then reused for every existence check.
     */
    private MetadataAccess oldDBMetadataAcess;
    /**
     * Opened on the first structural change and reused by every later change, metadata lookup and
     * commit in this object.
     */
    private Connection structuralChangeConnection;

    public DatabaseUpgradeAccessImpl(DatabaseImpl oldDatabase, DatabaseImpl newDatabase) {
        super(oldDatabase);
        this.newDatabase = newDatabase;
        builder = new DDLBuilder(oldDatabase.getBridge());
    }


    /**
     * Returns the same connection on every call after the first, and wraps a failure to open it in
     * a DatabaseException.
     */
    private Connection initStructuralChangeConnectionIfNeeded() throws DatabaseException {
        try {
            if (structuralChangeConnection == null)
                structuralChangeConnection = database.getNewConnection();
            return structuralChangeConnection;
        } catch (SQLException e) {
            throw new DatabaseException("Error getting connection", e);
        }
    }

    /**
     * Building the metadata access also opens the structural-change connection if no earlier call
     * has done so.
     */
    private MetadataAccess getOldDatabaseMetadataAcess() throws DatabaseException {
        if (oldDBMetadataAcess == null) {
            try {
                oldDBMetadataAcess = database.getBridge().getMetadataAccess(initStructuralChangeConnectionIfNeeded());
            } catch (SQLException e) {
                throw new DatabaseException("Error getting metadata for upgrade", e);
            }
        }
        return oldDBMetadataAcess;
    }


    /**
     * Takes a column from the new schema, finds the table with the same name in the old
     * definition, and clones the column into it. ALTER TABLE ADD runs only if the old database
     * lacks the column, but the clone, bound to the old table, is returned either way.
     */
    @NotNull public <C extends Column<?>> C addColumnWithoutConstraints(@NotNull C column) throws DatabaseException {

        ColumnDefinition columnDef = ((ColumnPrivate) column).getDefinition();

        // Definitions are compared by identity, so a column from any other definition, including
        // the old one, is rejected.
        if (columnDef.getTableDefinition().getDatabaseDefinition() != newDatabase.getDefinition()) {
            throw new DatabaseException("Can only add column from new database");
        }

        if (columnDef.getTableDefinition().getAutoIncrementingColumn() == columnDef) {
            throw new DatabaseException("Cannot add an auto-incrementing column to a table.  " +
                "Instead create a new table and copy over the data.");
        }

        /**
         * We have an instance from the new database's column, let's get its analog from the old database.
         */
        TableDefinition oldTableDefinition = database.getDefinition().getTable(columnDef.getTableDefinition().getName());

        if (oldTableDefinition  == null) {
            throw new DatabaseException("Cannot find table named \"" + columnDef.getTableDefinition().getName() + "\" in old database");
        }

        // Create a new column with same type for the old database.
        ColumnPrivate newColumn = ((ColumnPrivate) column).cloneForTable(oldTableDefinition);

        assert newColumn.getDefinition().getTableDefinition() == oldTableDefinition;

        // The check looks up the column and table by name, so running an upgrade a second time
        // skips the ALTER but still returns the clone.
        if (!columnExists(columnDef)) {
            String sql = builder.getAlterTableAddColumn(oldTableDefinition, newColumn.getDefinition());
            executeSql(sql, "adding column");
        }


        // Unchecked cast: it relies on cloneForTable returning the same column type as the
        // argument.
        return (C) newColumn;

    }

    /**
     * Uses the given column's own table definition and makes no existence check first; executeSql
     * skips the step if the builder returns null.
     */
    public void addColumnConstraints(@NotNull Column<?> column) throws DatabaseException {

        ColumnDefinition columnDef = ((ColumnPrivate) column).getDefinition();

        String sql = builder.getAlterTableAddColumnConstraints(columnDef.getTableDefinition(), columnDef);
        executeSql(sql, "adding column constraints");
    }


    /**
     * Returns without error when the column is already absent.
     */
    public void dropColumn(@NotNull Column<?> column) throws DatabaseException {

        ColumnDefinition columnDef = ((ColumnPrivate) column).getDefinition();

        if (!columnExists(columnDef)) {
            return;
        }

        String sql = builder.getAlterTableDropColumn(columnDef.getTableDefinition(), columnDef);
        executeSql(sql, "drop column");
    }

    public void renameColumn(Column<?> column, String newName) throws DatabaseException {
        // TODO: Implement
    }

    /**
     * The schema must come from the old definition, the reverse of the rule in
     * addColumnWithoutConstraints. Table creation, indices and auto-increment setup all run on the
     * structural-change connection and are committed together at the end.
     */
    public void addTable(@NotNull TableSchema tableSchema) throws DatabaseException {

        TableDefinition tableDef = ((TableSchemaImpl) tableSchema).getDefinition();

        if (tableDef.getDatabaseDefinition() != database.getDefinition()) {
            throw new DatabaseException("Table must be created using old database schema");
        }


        if (tableExists(tableDef)) {
            return;
        }


        try {
            final Connection connection = initStructuralChangeConnectionIfNeeded();
            DatabaseCreationHelper helper = new DatabaseCreationHelper(database);
            helper.createTable(tableDef, connection);
            helper.createIndices(tableDef, connection);
            helper.addAutoIncrementToTable(connection, tableDef, 1);
            connection.commit();

        } catch (SQLException e) {
            throw new DatabaseException("Error adding table", e);
        }
    }

    /**
     * Only existence is checked here; the schema's source definition is not compared against
     * either database.
     */
    public void dropTable(@NotNull TableSchema tableSchema) throws DatabaseException {


        TableDefinition tableDef = ((TableSchemaImpl) tableSchema).getDefinition();

        if (!tableExists(tableDef))
            return;

        String sql = builder.getDropTable(tableDef);
        executeSql(sql, "drop column");
    }

    public void renameTable(TableSchema t, String newName) throws DatabaseException {
        // TODO: Implement
    }

    /**
     * Skipped when a key with this name already exists on the local table. The repeated connection
     * call returns the same connection, so the commit covers the constraint just created.
     */
    public void addForeignKey(ForeignKey fk) throws DatabaseException {
        ForeignKeyImpl fkImpl = (ForeignKeyImpl) fk;

        if (foreignKeyExists(fkImpl))
            return;

        try {
            new DatabaseCreationHelper(database)
                    .createForeignKeyConstraint(fkImpl, initStructuralChangeConnectionIfNeeded());
            initStructuralChangeConnectionIfNeeded().commit();

        } catch (SQLException e) {
            throw new DatabaseException("Error adding foreign key", e);
        }

    }

    public void dropForeignKey(ForeignKey fk) throws DatabaseException {
        // TODO: Implement
    }

    public void renameForeignKey(ForeignKey fk, String newName) throws DatabaseException {
        // TODO: Implement
    }

    public void dropDatabase(DatabaseConnection db) throws DatabaseException {
        // TODO: Implement
    }

    /**
     * A null statement is a no-op. Each statement is committed on its own, so earlier upgrade
     * steps stay applied if a later one fails. The error message includes both the step
     * description and the SQL.
     */
    private void executeSql(String sql, String changeDesc) throws DatabaseException {
        if (sql != null) {

            final Connection sccon = initStructuralChangeConnectionIfNeeded();
            Statement stmt = null;

            try {
                try {
                    stmt = sccon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    stmt.executeUpdate(sql);
                    sccon.commit();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            } catch (SQLException e) {
                throw new DatabaseException("Error " + changeDesc + ": '" + sql + "'", e);
            }
        }
    }

    /**
     * Matches by column name and table name only, so a definition from either schema finds the
     * same physical column.
     */
    private boolean columnExists(ColumnDefinition columnDef) throws DatabaseException {
        try {
            return getOldDatabaseMetadataAcess().hasColumn(columnDef.getName(), columnDef.getTableDefinition().getName());
        } catch (SQLException e) {
            throw new DatabaseException("Error finding if column already exists during upgrade", e);
        }
    }

    /**
     * Uses the cached metadata and matches by table name only.
     */
    private boolean tableExists(TableDefinition tableDef) throws DatabaseException {
        try {
            return getOldDatabaseMetadataAcess().hasTable(tableDef.getName());
        } catch (SQLException e) {
            throw new DatabaseException("Error finding if table already exists during upgrade", e);
        }
    }

    /**
     * Matches by the key's name within its local table.
     */
    private boolean foreignKeyExists(ForeignKeyImpl fkImpl) throws DatabaseException {
        try {
            return getOldDatabaseMetadataAcess().hasForeignKey(fkImpl.getName(), fkImpl.getLocalTableDefinition().getName());
        } catch (SQLException e) {
            throw new DatabaseException("Error finding if foreign key already exists during upgrade", e);
        }
    }

}
