/*
 * Runs Update and Insert statements on the connection inherited as con, after
 * initConnectionIfNeeded has prepared it. Each statement takes one of two paths, chosen by the
 * useTemporaryPreparedStatement flag set while it was parsed. One sends plain SQL text; the other
 * binds values into a PreparedStatement. Inserts return the generated auto-increment value through
 * the database bridge. Work stays uncommitted until commit(), and the close hook rolls back
 * anything left uncommitted.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseWriteAccess;
import com.callazo.green.addonsupport.xdatabase.Insert;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.common.CJTrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

public class DatabaseWriteAccessImpl extends DatabaseReadAccessImpl implements DatabaseWriteAccess {

    private static final CJTrace trace = new CJTrace(DatabaseWriteAccessImpl.class);

    public DatabaseWriteAccessImpl(DatabaseImpl database) {
        super(database);
    }

    /**
     * The SQL is built against this database before execution, and any SQLException is rethrown
     * with that SQL in the message.
     */
    @Override
    public int execute(@NotNull Update update) throws DatabaseException {

        initConnectionIfNeeded();

        StatementBase updateImpl = (StatementBase) update;

        final String sql = updateImpl.getSQL(database);

        try {

            if (updateImpl.useTemporaryPreparedStatement()) {
                return executeUpdateWithPreparedStatement(updateImpl, sql);
            }
            else {
                return executeUpdateWithNormalStatement(sql);
            }

        } catch (SQLException e) {
            throw new DatabaseException("Error running update: '" + sql + "'", e);
        }

    }

    /**
     * Returns the affected row count reported by executeUpdate, and the statement is closed even
     * on failure.
     */
    protected int executeUpdateWithNormalStatement(String sql) throws SQLException {
        Statement stmt = null;
        try {
            stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            if (trace.verbose)
                trace.info("Running update as normal stmt:" + sql);

            return stmt.executeUpdate(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Binds each set value in order. The parameter index advances only when
     * setValueOnPreparedStatement returns true. For example, if three sets have a middle value
     * that binds nothing, the first and third values go to parameters 1 and 2.
     */
    protected int executeUpdateWithPreparedStatement(StatementBase update, String sql) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            int setValueColumnIndex = 1;
            for (int columnIndex = 0; columnIndex < update.sets.length; ++columnIndex) {
                SetExpressionImpl expression = (SetExpressionImpl) update.sets[columnIndex];
                SQLTypeImpl<?> sqlType = (SQLTypeImpl<?>) expression.getValue();
                if (sqlType.setValueOnPreparedStatement(database, preparedStatement, setValueColumnIndex))
                    setValueColumnIndex++;
            }

            if (trace.verbose)
                trace.info("Running update as prepared stmt:" + sql);

            return preparedStatement.executeUpdate();
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }


    /**
     * Chooses the same plain-or-prepared path as updates, but returns the generated key instead of
     * a row count.
     */
    @Override
    public Number execute(@NotNull Insert insert) throws DatabaseException {

        initConnectionIfNeeded();

        InsertImpl insertImpl = (InsertImpl) insert;

        final String sql = insertImpl.getSQL(database);

        try {

            if (insertImpl.useTemporaryPreparedStatement()) {
                return executeInsertWithPreparedStatement(insertImpl, sql);
            }
            else {
                return executeInsertWithNormalStatement(insertImpl, sql);
            }

        } catch (SQLException e) {
            throw new DatabaseException("Error running update: '" + sql + "'", e);
        }
    }

    /**
     * Generated keys are requested explicitly only when the bridge asks for it. The key is read
     * before the finally block closes the statement, because a closed JDBC statement no longer
     * exposes its results.
     */
    private Number executeInsertWithNormalStatement(InsertImpl insert, String sql) throws SQLException, DatabaseException {
        Statement stmt = null;
        try {
            stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            if (trace.verbose)
                trace.info("Running insert as normal stmt:" + sql);

            if (database.getBridge().shouldExplicitlyRequestGeneratedKeys())
                stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            else
                stmt.executeUpdate(sql);

            return getAutoIncrementedValueAfterInsert(stmt, insert);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Protected hook that delegates to the bridge with the connection, the statement and the
     * insert.
     */
    protected Number getAutoIncrementedValueAfterInsert(Statement stmt, InsertImpl insert) throws SQLException, DatabaseException {
        return database.getBridge().getAutoIncrementedValueAfterInsert(con, stmt, insert);
    }

    /**
     * The loop is bounded by insert.columns but reads insert.sets; the InsertImpl constructor
     * builds both from the same set expressions. The index advances only on a successful bind, as
     * in the update path.
     */
    private Number executeInsertWithPreparedStatement(InsertImpl insert, String sql) throws SQLException, DatabaseException {
        PreparedStatement preparedStatement = null;
        try {
            if (database.getBridge().shouldExplicitlyRequestGeneratedKeys())
                preparedStatement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            else
                preparedStatement = con.prepareStatement(sql);

            int setValueColumnIndex = 1;
            for (int columnIndex = 0; columnIndex < insert.columns.length; ++columnIndex) {
                SetExpressionImpl expression = (SetExpressionImpl) insert.sets[columnIndex];
                SQLTypeImpl<?> sqlType = (SQLTypeImpl<?>) expression.getValue();
                if (sqlType.setValueOnPreparedStatement(database, preparedStatement, setValueColumnIndex))
                    setValueColumnIndex++;
            }

            if (trace.verbose)
                trace.info("Running insert as prepared stmt:" + sql);

            preparedStatement.executeUpdate();

            return getAutoIncrementedValueAfterInsert(preparedStatement, insert);

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }

    /**
     * Does nothing when no connection has been opened yet.
     */
    public void commit() throws DatabaseException {
        try {
            if (con != null)
                con.commit();
        } catch (SQLException e) {
            throw new DatabaseException("Error on commit for update", e);
        }
    }

    /**
     * Anything not committed before close is discarded.
     */
    @Override
    protected void doBeforeCloseAction(Connection connection) throws SQLException {
        // Be careful - rollback without committing!!!
        con.rollback();
    }
}
