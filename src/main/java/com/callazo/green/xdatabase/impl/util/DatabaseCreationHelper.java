/*
 * Builds and tears down the schema described by a DatabaseImpl's definition, issuing DDL produced
 * by DDLBuilder over fresh connections. Creation runs in two phases: the initial one prepares the
 * database, drops existing tables (after their foreign keys where the bridge requires it) and
 * creates every table. The complete phase then adds indices, auto-increment setup seeded from
 * current data, and foreign keys. Each batch is committed as a unit, and a failing statement rolls
 * the connection back before its exception propagates.
 */
package com.callazo.green.xdatabase.impl.util;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Func;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.DDLBuilder;
import com.callazo.green.xdatabase.impl.DatabaseImpl;
import com.callazo.green.xdatabase.impl.DatabaseReadAccessImpl;
import com.callazo.green.xdatabase.impl.QueryImpl;
import com.callazo.green.xdatabase.impl.SQLNumberImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.columns.ColumnFactory;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.IndexDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccessImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DatabaseCreationHelper {


    private final DatabaseImpl impl;
    /**
     * Created once from the bridge in the constructor and shared by every DDL step.
     */
    private final DDLBuilder builder;

    public DatabaseCreationHelper(DatabaseImpl impl) {
        this.impl = impl;
        builder = new DDLBuilder(impl.getBridge());
    }

    /**
     * Passing false stops once the tables exist, leaving indices, auto-increment and foreign keys
     * for a later createComplete call.
     */
    public void create(boolean completeCreate) throws SQLException, DatabaseException {
        Connection connection = impl.getNewConnection();
        try {
            createInitial(connection);
            if(completeCreate) createComplete(connection);
        } finally {
            // Each call opens its own connection and closes it even when a step throws.
            connection.close();
        }
    }

    public void createComplete() throws SQLException, DatabaseException {
        Connection connection = impl.getNewConnection();
        try {
            createComplete(connection);
        } finally {
            connection.close();
        }
    }
    
    public void dropTable(TableSchemaImpl table) throws SQLException {
        Connection connection = impl.getNewConnection();
        try {
            dropTable(table.getDefinition(), connection);
            // Commits here because the private dropTable only executes statements.
            connection.commit();
        } finally {
            connection.close();
        }
    }

    private void createInitial(Connection connection) throws SQLException {
        // The bridge prepares the connection before any table is dropped or created.
        impl.getBridge().prepareDatabase(connection);
        dropTables(connection);
        createTables(connection);
    }
    
    private void createComplete(Connection connection) throws SQLException, DatabaseException {
        createIndicesForTables(connection);
        addAutoIncrement(connection);
        // Foreign keys come last, after every table exists, so a constraint can target a table
        // defined later in the list.
        createTableForeignKeys(connection);
    }

    private void dropTables(Connection connection) throws SQLException {
        DatabaseDefinition def = impl.getDefinition();
        
        for(TableDefinition tableDef : def.getTables()) {
            // Constraints are removed across all tables first, so no remaining reference blocks a
            // table drop.
            dropForeignKeyConstraints(tableDef, connection);
        }
        connection.commit();

        MetadataAccessImpl mdh = (MetadataAccessImpl) impl.getBridge().getMetadataAccess(connection);
        List<String> existingTables = mdh.getTableNames();

        for(TableDefinition tableDef : def.getTables()) {
            // Only tables already present are dropped; the definition name goes through
            // formatTableName before the lookup in the metadata list.
            if(existingTables.contains(mdh.formatTableName(tableDef.getName()))) {
                dropTable(tableDef, connection);
            }
        }
        connection.commit();
    }

    private void dropTable(TableDefinition td, Connection connection) throws SQLException {
        String dropSql = builder.getDropTable(td);
        executeUpdate(dropSql, connection);
        // A bridge may need extra statements after a drop; a null result means there are none.
        String postDropSql = builder.getPostDropTableInstructions(td);
        if(postDropSql != null) {
            executeUpdate(postDropSql, connection);
        }
    }

    private void createTables(Connection connection) throws SQLException {
        DatabaseDefinition def = impl.getDefinition();
        for(TableDefinition tableDef : def.getTables()) {
            createTable(tableDef, connection);
        }

        connection.commit();
    }

    /**
     * Does not commit; the caller commits, as createTables does once all tables exist.
     */
    public void createTable(TableDefinition td, Connection connection) throws SQLException {
        String createSql = builder.getCreateTable(td);
        executeUpdate(createSql, connection);
    }    


    private void createIndicesForTables(Connection connection) throws SQLException {
        DatabaseDefinition def = impl.getDefinition();
        for(TableDefinition tableDef : def.getTables()) {
            createIndices(tableDef, connection);
        }
        connection.commit();
    }

    /**
     * Runs one statement per index of the table without committing.
     */
    public void createIndices(TableDefinition td, Connection connection) throws SQLException {
        for(IndexDefinition index : td.getIndices()) {
            String idxSql = builder.getCreateIndex(index);
            executeUpdate(idxSql, connection);
        }
    }


    private void createTableForeignKeys(Connection connection) throws SQLException {
        DatabaseDefinition def = impl.getDefinition();
        for(TableDefinition tableDef : def.getTables()) {
            createForeignKeyConstraints(tableDef, connection);
        }
        connection.commit();
    }

    public void createForeignKeyConstraint(ForeignKeyImpl constraint, Connection connection) throws SQLException {
        IndexDefinition pkey = constraint.getForeignTableDefinition().getPrimaryKey();
        // Only constraints whose foreign columns equal the referenced table's primary-key columns
        // are accepted; any other constraint fails with an SQLException before any DDL runs.
        boolean fkReferencesPk = pkey.getColumns().equals(constraint.getForeignColumns());
        if(!fkReferencesPk) {
            throw new SQLException("Foreign key constraints (" + constraint.getName() + ") must reference the foreign table's primary key.");
        }

        String fkSql = builder.getAddForeignKey(constraint);
        executeUpdate(fkSql, connection);
    }

    private void createForeignKeyConstraints(TableDefinition td, Connection connection) throws SQLException {
        for(ForeignKeyImpl constraint : td.getForeignKeyConstraints()) {
            createForeignKeyConstraint(constraint, connection);
        }
    }

    private void dropForeignKeyConstraints(TableDefinition td, Connection connection) throws SQLException {

        // Bridges that do not need explicit drops skip this step entirely.
        if(!impl.getBridge().requiresExplicitDropConstraint()) return;
        MetadataAccess mdh = impl.getBridge().getMetadataAccess(connection);
        List<MetadataAccessImpl.FKConstraint> keys = mdh.getForeignKeys(td.getName());
        for(ForeignKeyImpl constraint : td.getForeignKeyConstraints()) {
            // Only constraints found in the live metadata, compared after formatConstraintName,
            // are dropped, and a null drop statement from the builder is skipped.
            if(hasConstraintWithName(mdh.formatConstraintName(constraint.getName()), keys)) {
                String fkSQL = builder.getDropForeignKey(constraint);
                if(fkSQL!=null) executeUpdate(fkSQL, connection);
            }
        }

    }

    private boolean hasConstraintWithName(String name, List<MetadataAccessImpl.FKConstraint> keys) {
        for(MetadataAccessImpl.FKConstraint key : keys) {
            if(name.equals(key.getName())) {
                return true;
            }
        }
        return false;
    }


    private void addAutoIncrement(Connection connection) throws SQLException, DatabaseException {
        for(TableDefinition tableDef : impl.getDefinition().getTables()) {
            // A null start makes each table's starting value come from its current data.
            addAutoIncrementToTable(connection, tableDef, null);
        }
        connection.commit();
    }

    public void addAutoIncrementToTable(Connection connection, TableDefinition tableDef, Integer start) throws SQLException, DatabaseException {
        ColumnDefinition autoIncrementingColumn = tableDef.getAutoIncrementingColumn();
        if(autoIncrementingColumn != null) {
            // An explicit start wins; otherwise the start is one past the column's maximum, so a
            // maximum of 41 gives 42 and an empty table gives 1.
            int startVal = start !=null ? start : getAutoIncrementMaxValue(autoIncrementingColumn).intValue() + 1;
            for(String sql : builder.getAddAutoIncrementTableInstructions(tableDef, startVal)) {
                executeUpdate(sql, connection);
            }
        }
    }

    // Returns the current maximum value of the column, or 0 when there are no rows.
    private Number getAutoIncrementMaxValue(ColumnDefinition column) throws SQLException, DatabaseException {

        // Reads through a DatabaseReadAccessImpl, closed in finally, rather than through the
        // connection used by the DDL steps.
        DatabaseReadAccessImpl reader = new DatabaseReadAccessImpl(impl, 1);
        try {
            SQLNumberImpl   num = (SQLNumberImpl)ColumnFactory.createColumnFromDefinition(column);
            // The query selects MAX of the column rebuilt from its definition, which yields at
            // most one row that is read below.
            SQLNumber maxNum = Func.max(num);
            Query query = new QueryImpl(maxNum);
            Result result = reader.execute(query);
            Number resultNum = null;
            if (result.next()) {
                resultNum = result.get(maxNum);
            }
            return resultNum != null ? resultNum : 0;
        } finally {
            reader.close();
        }
    }

    private int executeUpdate(String sql, Connection conn) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // The update count is returned, but every caller here ignores it.
            return stmt.executeUpdate(sql);
        } catch(SQLException e) {
            // Rolls back the uncommitted work of the current batch if the connection is still
            // open, then rethrows the original error.
            if(!conn.isClosed()) conn.rollback();
            throw e;
        } finally {
            if(stmt!=null) stmt.close();
        }
    }
}
