/*
 * Runs select queries for one DatabaseImpl over a single JDBC connection that is opened on first
 * use and kept until close. Each execute first closes the previous result set and statement, so
 * only the most recent Result has an open cursor behind it. Subclasses can reach the connection
 * through con and initConnectionIfNeeded and can act through doBeforeCloseAction, which runs just
 * before the connection is closed.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.common.CJTrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

public class DatabaseReadAccessImpl implements DatabaseReadAccess {
    private static final CJTrace trace = new CJTrace(DatabaseReadAccessImpl.class);
    protected final DatabaseImpl database;
    private final int fetchSize;

    protected Connection con;
    private Statement stmt;
    private ResultSet rs;

    public DatabaseReadAccessImpl(DatabaseImpl database) {
        // Defaults to fetching 100 rows per round trip.
        this(database, 100);
    }

    public DatabaseReadAccessImpl(DatabaseImpl database, int fetchSize) {
        this.database = database;
        this.fetchSize = fetchSize;
    }

    @Override
    @NotNull
    public Result execute(@NotNull Query query) throws DatabaseException {
        // Placeholder shown in the error message when the failure comes from a prepared query or
        // happens before the SQL text is built.
        String sql = "???";
        try {
            // Closing first releases the cursor of the previous query, so a Result from an earlier
            // execute stops working once a new query runs.
            closeLastStatement();
            Connection connection = initConnectionIfNeeded();
            // Prepared queries supply their own statement, which is not kept in stmt, so
            // closeLastStatement closes only its result set.
            if (((QueryImpl) query).isPrepared()) {
                PreparedStatement ps = ((QueryImpl) query).getPrepared(database, connection);
                ps.setFetchSize(fetchSize);
                rs = ps.executeQuery();
            } else {
                stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(fetchSize);
                sql = ((StatementPrivate) query).getSQL(database);
                if (trace.verbose)
                    trace.info("Running query:" + sql);
                rs = stmt.executeQuery(sql);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error running query: '" + sql + "'", e);
        }
        // The bridge wraps the raw result set; it stays open until the next execute or close.
        return database.getBridge().createResult((QueryImpl) query, rs);
    }

    protected Connection initConnectionIfNeeded() throws DatabaseException {
        try {
            if (con == null) {
                // Opened once per access; getNewConnection throws IllegalStateException if the
                // database is not connected.
                con = database.getNewConnection();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error getting connection", e);
        }
        return con;
    }

    protected void closeLastStatement() throws SQLException {
        if (rs != null) rs.close();
        // The fields are not reset after closing, but closing an already closed JDBC ResultSet or
        // Statement has no effect, so repeated calls are harmless.
        if (stmt != null) stmt.close();

    }

    /**
     * Runs only when a connection was opened, just before it is closed; here it does nothing.
     */
    protected void doBeforeCloseAction(Connection connection) throws SQLException {
        //nothing
    }

    public void close() throws DatabaseException {
        try {
            closeLastStatement();
            if (con != null) {
                doBeforeCloseAction(con);
                con.close();
            }
        } catch (SQLException e) {
            // Any SQL failure while closing the statement, running the hook or closing the
            // connection surfaces as one DatabaseException.
            throw new DatabaseException("Error closing connection", e);
        }
    }
}
