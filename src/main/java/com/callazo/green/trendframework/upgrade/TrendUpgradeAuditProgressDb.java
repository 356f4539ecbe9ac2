/*
 * Records and reloads the progress of a trend upgrade in the UPGRADE_AUDIT table, with one row per
 * TID, and rebuilds TrendIdAuditContext objects from those rows. initializeAuditProgress creates a
 * TID's row. Separate UPDATE methods then each change only a few columns: commit progress, last
 * quarantine sequence, quarantine count, previous counters, or error and skipped counters. All SQL
 * is built once when the class loads, from the table name and fixed column lists. The insert and
 * the single-row select both depend on the column order in auditDataAttrs. Every method except
 * updateAuditTableErrorCounters works on a connection the caller passes in. On SQLException, each
 * method retries by calling itself if trendDB reports a reestablished connection; the
 * caller-connection methods otherwise log and rethrow as DatabaseException.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.deleter.impl.TrendTableCommonDeleter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class TrendUpgradeAuditProgressDb extends TrendTableCommonDeleter {
    /**
     * Its general and detail flags decide below whether errors and executed statements are logged.
     */
    private static final CJTrace trace = new CJTrace(TrendUpgradeAuditProgressDb.class);


    /**
     * Static initializers run in textual order, so this definition exists before the static block
     * adds its columns and before the SQL strings below read its name.
     */
    public static final DatabaseDefinition.TableDefinition UpgradeAuditTD = new DatabaseDefinition.TableDefinition("UPGRADE_AUDIT");
    /**
     * These three counter columns are the nullable ones; the constants are public so other code
     * can refer to them by name.
     */
    public static final String FAILURECOUNT = "FAILURECOUNT";
    public static final String QUARANTINECOUNT = "QUARANTINECOUNT";
    public static final String SKIPPEDCOUNT = "SKIPPEDCOUNT";

    static {
        // TID is the primary key, so the table holds at most one audit row per trend id and the
        // database rejects a second insert for the same TID.
        UpgradeAuditTD.addColumn("TID", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        UpgradeAuditTD.addColumn("FIRSTSEQUENCENUMBER", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        UpgradeAuditTD.addColumn("LASTSEQUENCENUMBER", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        UpgradeAuditTD.addColumn("PROCESSEDCOUNT", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        UpgradeAuditTD.addColumn("LAST_COMMITTED_SEQNUM", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        UpgradeAuditTD.addColumn("LAST_QUARANTINE_SEQNUM", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE);
        // These two LONG columns accept nulls, but every insert and update in this class binds an
        // explicit value to them.
        UpgradeAuditTD.addColumn("LAST_PROCESSED_TS", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, 0, DatabaseDefinition.AllowNulls.TRUE);
        UpgradeAuditTD.addColumn("END_RUNTIME", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, 0, DatabaseDefinition.AllowNulls.TRUE);

        // Nullable counter columns
        UpgradeAuditTD.addColumn(QUARANTINECOUNT, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.TRUE);
        UpgradeAuditTD.addColumn(SKIPPEDCOUNT, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.TRUE);
        UpgradeAuditTD.addColumn(FAILURECOUNT, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.TRUE);
    }

    // Cached statement to delete all rows from the upgrade audit table
    private static final String deleteAllString = "DELETE FROM " + UpgradeAuditTD.getName();

    // Cached statement to delete a row from the upgrade audit table
    private static final String deleteString = "DELETE FROM " + UpgradeAuditTD.getName() + " WHERE TID=?";

    /**
     * Data source name used only by updateAuditTableErrorCounters to borrow its own pooled
     * connection.
     */
    private final String systemName;

    private static final String auditDataRuntimeAttrs = "END_RUNTIME";
    /**
     * This order sets the insert parameter indices 1 to 10 and the positional reads in
     * selectUpgradeAuditRecord, with END_RUNTIME appended as position 11; reordering it means
     * changing both methods.
     */
    private static final String auditDataAttrs =
                " TID, PROCESSEDCOUNT, FIRSTSEQUENCENUMBER, LASTSEQUENCENUMBER" +
                ", LAST_COMMITTED_SEQNUM, LAST_QUARANTINE_SEQNUM" +
                ", LAST_PROCESSED_TS" +
                ", QUARANTINECOUNT, SKIPPEDCOUNT, FAILURECOUNT";

    /**
     * Eleven placeholders: ten from auditDataAttrs plus END_RUNTIME.
     */
    private static final String insertAuditStr = "INSERT INTO " + UpgradeAuditTD.getName() +
            " (" + auditDataAttrs + ", " + auditDataRuntimeAttrs + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String selectAuditStr = "SELECT " + auditDataAttrs + ", " +
            auditDataRuntimeAttrs + " FROM " + UpgradeAuditTD.getName() + " where TID = ?";

    /**
     * Parameter order is LAST_COMMITTED_SEQNUM, PROCESSEDCOUNT, LAST_PROCESSED_TS, END_RUNTIME,
     * then TID, which matches the binds in updateAuditProgress.
     */
    private final static String updateAuditCommitStr = "UPDATE " + UpgradeAuditTD.getName() +
            " SET  LAST_COMMITTED_SEQNUM=?, PROCESSEDCOUNT=?, LAST_PROCESSED_TS=?, " +
            auditDataRuntimeAttrs + " =? WHERE TID=?";

    private final static String updateAuditQuarantineCntStr = "UPDATE " + UpgradeAuditTD.getName() +
            " SET QUARANTINECOUNT=? WHERE TID=?";


    private final static String updateAuditQuarantineStr = "UPDATE " + UpgradeAuditTD.getName() +
            " SET LAST_QUARANTINE_SEQNUM=? WHERE TID=?";

    /**
     * Writes FAILURECOUNT and SKIPPEDCOUNT together and leaves QUARANTINECOUNT untouched.
     */
    private final static String updateAuditResumeStr = "UPDATE " + UpgradeAuditTD.getName() +
            " SET  FAILURECOUNT=?, SKIPPEDCOUNT=? WHERE TID=?";

    /**
     * Writes QUARANTINECOUNT and SKIPPEDCOUNT and leaves FAILURECOUNT untouched.
     */
    private final static String updateAuditPreviousStr = "UPDATE " + UpgradeAuditTD.getName() +
            " SET   QUARANTINECOUNT=?, SKIPPEDCOUNT=? WHERE TID=?";

    /**
     * selectAllUpgradeAuditRecords reads this result by column name, so it does not depend on the
     * physical column order.
     */
    private static final String selectAllAuditStr = "SELECT * FROM " + UpgradeAuditTD.getName();

    /**
     * The delete statements go to the superclass, and the getters below return the same strings,
     * so both paths use identical SQL.
     */
    public TrendUpgradeAuditProgressDb(TrendDB trendDB, String systemName) {
        super(trendDB, deleteString, deleteAllString);
        this.systemName = systemName;
    }

    @Override
    public String getDeleteStr() {
        return deleteString;
    }

    @Override
    public String getAllDeleteStr() {
        return deleteAllString;
    }

    @Override
    public DatabaseDefinition.TableDefinition getDefinition() {
        return UpgradeAuditTD;
    }

    /**
     * Updates the trend upgrade audit table to reflect the current state of the ongoing trend upgrade process.
     *
     * @param connector the database connection to use for the auditing table
     * @param tidContext the per-TID context containing the information to update in the upgrade audit table
     * @throws DatabaseException if an unexpected error occurs while updating the upgrade audit table; will wrap any
     *         SQLExceptions encountered
     */
    public void updateAuditProgress(DatabaseConnectionAdapter connector, TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        // Stores a commit checkpoint: last committed sequence number, PROCESSEDCOUNT taken from
        // getPreviousSampleCount, last processed timestamp and end run time. It runs on the
        // caller's connection, and unlike updateAuditTableErrorCounters it calls no commit.
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDB.getBridge().getPreparedStatement(connector, updateAuditCommitStr);
                ps.setInt(1, tidContext.getLastCommittedSeqNumber());
                ps.setInt(2, tidContext.getPreviousSampleCount());
                ps.setLong(3, tidContext.getLastProcessedTimeStamp());
                ps.setLong(4, tidContext.getEndRunTime());

                ps.setInt(5, tidContext.getId());
                trendDB.getBridge().executeUpdate(connector, ps);
            } finally {
                // The statement is finished in finally, so it is released whether the update
                // succeeds or throws, and before any retry prepares a new one.
                trendDB.getBridge().finishPreparedStatement(connector, ps);
            }
        }
        catch(SQLException e) {
            // If trendDB reports the connection was reestablished, the whole method reruns on the
            // same adapter and returns normally. Otherwise the error is logged when general
            // tracing is on and rethrown as a DatabaseException.
            if(trendDB.reestablishConnectionIfNeeded(connector, e)) {
                updateAuditProgress(connector, tidContext);
                return;
            }
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Copies the context's current quarantined and skipped counts into QUARANTINECOUNT and
     * SKIPPEDCOUNT. Retry and error handling work as in updateAuditProgress.
     */
    public void updateAuditPreviousCounters(DatabaseConnectionAdapter connection, TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, updateAuditPreviousStr);
                ps.setInt(1, tidContext.getQuarantinedCount());
                ps.setInt(2, tidContext.getSkippedCount());
                ps.setInt(3, tidContext.getId());
                trendDB.getBridge().executeUpdate(connection, ps);
            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch(SQLException e) {
            if(trendDB.reestablishConnectionIfNeeded(connection, e)) {
                updateAuditPreviousCounters(connection, tidContext);
                return;
            }
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Initializes the trend upgrade audit table entry from the current state of the ongoing trend upgrade process
     *
     * @param connection the database connection to use for the auditing table
     * @param tidContext the per-TID context containing the information to update in the upgrade audit table
     * @throws DatabaseException if an unexpected error occurs while inserting the entry
     */
    void initializeAuditProgress(DatabaseConnectionAdapter connection, TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        // Creates the TID's row. The three counter columns are seeded from the previous
        // quarantined and skipped counts and the validation fail count, so
        // selectUpgradeAuditRecord reads them back into the same fields.
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, insertAuditStr);
                // Indices 1 to 10 follow auditDataAttrs and index 11 is END_RUNTIME; any mismatch
                // would write values into the wrong columns.
                ps.setInt(1, tidContext.getId());
                ps.setInt(2, tidContext.getPreviousSampleCount());
                ps.setInt(3, tidContext.getStartingSequenceNumber());
                ps.setInt(4, tidContext.getEndingSequenceNumber());
                ps.setInt(5, tidContext.getLastCommittedSeqNumber());
                ps.setInt(6, tidContext.getLastQuarantinedSeqNum());
                ps.setLong(7, tidContext.getLastProcessedTimeStamp());
                ps.setInt(8, tidContext.getPreviousQuarantinedCount());
                ps.setInt(9, tidContext.getPreviousSkippedCount());
                ps.setInt(10, tidContext.getValidationFailCnt());

                ps.setLong(11, tidContext.getEndRunTime());
                trendDB.getBridge().executeUpdate(connection, ps);
                // The trace is written only after executeUpdate returns, so a failed insert leaves
                // no detail trace.
                if (trace.detail)
                    trace.info("Executing trend upgrade audit progress insertion " + ps.toString());

            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch(SQLException e) {
            if(trendDB.reestablishConnectionIfNeeded(connection, e)) {
                initializeAuditProgress(connection, tidContext);
                return;
            }
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Moves LAST_QUARANTINE_SEQNUM forward for the TID and leaves counts and commit progress as
     * they are.
     */
    void updateAuditQuarantine(DatabaseConnectionAdapter connection, TrendIdAuditContext tidContext)
            throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, updateAuditQuarantineStr);
                ps.setInt(1, tidContext.getLastQuarantinedSeqNum());
                ps.setInt(2, tidContext.getId());
                trendDB.getBridge().executeUpdate(connection, ps);
                if (trace.detail)
                    trace.info("Executing trend upgrade audit progress insertion " + ps.toString());
            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch(SQLException e) {
            if(trendDB.reestablishConnectionIfNeeded(connection, e)) {
                updateAuditQuarantine(connection, tidContext);
                return;
            }
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Writes only QUARANTINECOUNT, using the context's current quarantined count.
     */
    void updateAuditQuarantineCnt(DatabaseConnectionAdapter connection, TrendIdAuditContext tidContext)
            throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, updateAuditQuarantineCntStr);
                ps.setInt(1, tidContext.getQuarantinedCount());
                ps.setInt(2, tidContext.getId());
                trendDB.getBridge().executeUpdate(connection, ps);
                if (trace.detail)
                    trace.info("Executing trend upgrade audit progress insertion " + ps.toString());
            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch(SQLException e) {
            if(trendDB.reestablishConnectionIfNeeded(connection, e)) {
                updateAuditQuarantineCnt(connection, tidContext);
                return;
            }
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * The counts come from the arguments; the context supplies only the TID.
     */
    void updateAuditTableErrorCounters(TrendIdAuditContext tidContext, int errorCnt, int skippedCnt)
            throws DatabaseException {
        // Unlike the other writers, this method borrows its own connection from the Secondary
        // namespace for systemName and commits at once, so the counters are stored apart from the
        // caller's transaction.
        PooledConnection connection = null;
        try {
            connection = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName, PooledConnectionDataSourceManager.DsNamespace.Secondary);
            PreparedStatement ps = null;
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, updateAuditResumeStr);
                ps.setInt(1, errorCnt);
                ps.setInt(2, skippedCnt);
                ps.setInt(3, tidContext.getId());
                trendDB.getBridge().executeUpdate(connection, ps);
                trendDB.commit(connection);
                if (trace.detail)
                    trace.info("Executing trend upgrade audit progress resume status insertion " + ps.toString());

            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
                // The connection is closed in the same finally as the statement, after the commit,
                // whether or not the update succeeded.
                if (connection != null)
                    connection.close();
            }
        }
        catch(SQLException e) {
            // After a reconnect, the recursive call borrows a fresh pooled connection, because the
            // one above is already closed.
            if(trendDB.reestablishConnectionIfNeeded(connection, e))
                updateAuditTableErrorCounters(tidContext, errorCnt, skippedCnt);
        }
    }

    /**
     * Returns a new context built from the TID's row, or null when no row exists. The argument
     * supplies the TID and the fields the table does not store.
     */
    TrendIdAuditContext selectUpgradeAuditRecord(DatabaseConnectionAdapter connection,
                                                 TrendIdAuditContext tidContext)
            throws DatabaseException {
        TrendIdAuditContext tic = null;
        try {
            PreparedStatement ps = trendDB.getBridge().getPreparedStatement(connection, selectAuditStr);
            ps.setInt(1, tidContext.getId());
            try (JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryPreparedStmt(connection, ps)) {
                ResultSet tidResults = stmtCtx.getResultSet();
                // At most one row can match, since TID is the primary key, so a single next() is
                // enough.
                if (tidResults.next()) {
                    tic = new TrendIdAuditContext(tidResults.getInt(1));
                    tic.setPreviousSampleCount(tidResults.getInt(2));
                    tic.setStartingSequenceNumber(tidResults.getInt(3));
                    tic.setEndingSequenceNumber(tidResults.getInt(4));
                    tic.setLastCommittedSeqNumber(tidResults.getInt(5));
                    tic.setLastQuarantinedSeqNum(tidResults.getInt(6));
                    tic.setLastProcessedTimeStamp(tidResults.getLong(7));
                    // If reading any of the three nullable counters throws, all three are set to 0
                    // together, including any that were already read.
                    try {
                        tic.setPreviousQuarantinedCount(tidResults.getInt(8));
                        tic.setPreviousSkippedCount(tidResults.getInt(9));
                        tic.setValidationFailCnt(tidResults.getInt(10));
                    }
                    catch (Exception e) {
                        tic.setPreviousQuarantinedCount(0);
                        tic.setPreviousSkippedCount(0);
                        tic.setValidationFailCnt(0);
                    }
                    // END_RUNTIME is read outside that guard, so a failure here goes to the outer
                    // SQLException handler.
                    tic.setEndRunTime(tidResults.getLong(11));

                    // The audit table does not store the following, so copy it from the given context
                    tic.setEquipmentId(tidContext.getEquipmentId());
                    tic.setProtocolString(tidContext.getProtocolString());
                    tic.setSourcePath(tidContext.getSourcePath());
                    tic.setRelativePath(tidContext.getRelativePath());
                    tic.setSourceProperty(tidContext.getSourceProperty());

                }
            } finally {
                // try-with-resources closes the statement context before this finally releases the
                // prepared statement.
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }

            return tic;
        } catch(SQLException e) {
            // A reconnect reruns the whole select and returns its result; otherwise the wrapped
            // message names the TID.
            if(trendDB.reestablishConnectionIfNeeded(connection, e))
                return selectUpgradeAuditRecord(connection, tidContext);
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException("Unable to select trend audit records for tid " + tidContext.getId()
                                                        + ". " + e.getMessage(), e);
        }
    }

    /**
     * Selects all trend upgrade audit records from the upgrade audit table that match the given predicate, and
     * returns the resulting TrendIdAuditContext objects as a List.
     *
     * @param connection an open database connection
     * @param predicate the filter a record must pass to be included in the result
     * @return a List of TrendIdAuditContexts for the matching trend upgrade audit records
     * @throws DatabaseException if an unexpected error occurs while selecting the trend upgrade audit records; will
     *         wrap and convert any SQLExceptions encountered
     */
    public List<TrendIdAuditContext> selectAllUpgradeAuditRecords(DatabaseConnectionAdapter connection, Predicate<TrendIdAuditContext> predicate) throws DatabaseException
    {
        // Filtering happens in Java after each row is fully built, so every row in the table is
        // read whatever the predicate. An empty table or no matches gives an empty list, not null.
        List<TrendIdAuditContext> tidAuditRecordsList = new ArrayList<>();
        try {
            PreparedStatement ps = trendDB.getBridge().getPreparedStatement(connection, selectAllAuditStr);
            try (JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryPreparedStmt(connection, ps)) {
                ResultSet tidResults = stmtCtx.getResultSet();
                while (tidResults.next()) {
                    // Columns are read by name here, unlike the positional reads in
                    // selectUpgradeAuditRecord.
                    TrendIdAuditContext tic = new TrendIdAuditContext(tidResults.getInt("TID"));
                    tic.setPreviousSampleCount(tidResults.getInt("PROCESSEDCOUNT"));
                    tic.setStartingSequenceNumber(tidResults.getInt("FIRSTSEQUENCENUMBER"));
                    tic.setEndingSequenceNumber(tidResults.getInt("LASTSEQUENCENUMBER"));
                    tic.setLastCommittedSeqNumber(tidResults.getInt("LAST_COMMITTED_SEQNUM"));
                    tic.setLastQuarantinedSeqNum(tidResults.getInt("LAST_QUARANTINE_SEQNUM"));
                    tic.setLastProcessedTimeStamp(tidResults.getLong("LAST_PROCESSED_TS"));
                    tic.setEndRunTime(tidResults.getLong("END_RUNTIME"));
                    // If SKIPPEDCOUNT or FAILURECOUNT cannot be read, it becomes -1 here, whereas
                    // selectUpgradeAuditRecord uses 0. QUARANTINECOUNT is not read, and
                    // SKIPPEDCOUNT goes into the current skipped count rather than the previous
                    // one.
                    try {
                        tic.setSkippedCount(tidResults.getInt("SKIPPEDCOUNT"));

                    }
                    catch(SQLException e) {
                        tic.setSkippedCount(-1);
                    }
                    try {
                        tic.setValidationFailCnt(tidResults.getInt("FAILURECOUNT"));
                    }
                    catch(SQLException e) {
                        tic.setValidationFailCnt(-1);

                    }
                    // The predicate sees the complete context, including any -1 defaults.
                    if(predicate.test(tic)) {
                        tidAuditRecordsList.add(tic);
                    }

                }

            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }
        catch(SQLException e) {
            if(trendDB.reestablishConnectionIfNeeded(connection, e))
                return selectAllUpgradeAuditRecords(connection, predicate);
            if(trace.general)
                trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException("Unable to select trend audit records. " + e.getMessage(), e);
        }
        return tidAuditRecordsList;
    }
}
