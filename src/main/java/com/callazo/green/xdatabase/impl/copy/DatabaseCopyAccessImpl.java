package com.callazo.green.xdatabase.impl.copy;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.DatabaseImpl;
import com.callazo.green.xdatabase.impl.DatabaseWriteAccessImpl;
import com.callazo.green.xdatabase.impl.InsertImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Write access used while copying a database: it does not read generated keys after inserts. It
 * can also switch identity insert on and off for a table, using SQL supplied by the target
 * database's bridge.
 */
public class DatabaseCopyAccessImpl extends DatabaseWriteAccessImpl {

    public DatabaseCopyAccessImpl(DatabaseImpl database) {
        super(database);
    }

    public DatabaseCopyAccessImpl(DatabaseImpl database, Connection con) {
        this(database);
        // Stores a caller-supplied connection on the inherited con field, so writes go through
        // that connection.
        this.con = con;
    }

    @Override
    protected Number getAutoIncrementedValueAfterInsert(Statement stmt, InsertImpl insert) throws SQLException, DatabaseException {
        // no op
        return null;
    }

    /**
     * Must be called before inserting rows that carry explicit values for the table's
     * auto-incrementing column; disableIdentityInsert undoes it afterwards.
     */
    public void enableIdentityInsert(TableDefinition table) throws SQLException {
        setIdentityInsert(table, true);
    }

    public void disableIdentityInsert(TableDefinition table) throws SQLException {
        setIdentityInsert(table, false);
    }

    private void setIdentityInsert(TableDefinition table, boolean enable) throws SQLException {
        // Nothing is executed when the table has no auto-incrementing column, or when the bridge
        // returns null SQL for this database.
        if(table.getAutoIncrementingColumn() != null) {
            String identityInsertSQL = database.getBridge().getIdentityInsertSQL(table.getName(), enable);
            if (identityInsertSQL != null) {
                executeUpdateWithNormalStatement(identityInsertSQL);
            }
        }
    }    
}
