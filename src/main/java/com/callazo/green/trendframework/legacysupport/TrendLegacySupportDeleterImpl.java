/*
 * Removes expired trend rows and their metadata in batches of sequence numbers. Each batch deletes
 * the oldest rows still held for a TID, lowers the record count, refreshes the oldest sample time
 * from the first remaining row, and then either updates the metadata or removes it once the count
 * reaches zero. deletePartialRecords runs one batch per call and reports whether more remain.
 * deleteRecords loops over batches until every sequence number up to the last one has been
 * covered.
 */
package com.callazo.green.trendframework.legacysupport;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DerbyBridge;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.MySQLBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.statistics.StatsGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes legacy trend meta data records and trend records.
 */
public class TrendLegacySupportDeleterImpl
{
    private static final CJTrace trace = new CJTrace(TrendLegacySupportDeleterImpl.class);
    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    public TrendLegacySupportDeleterImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) throws DatabaseException
    {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    /*
     * Deletes one batch of records up to newestExpiredSeqNum.
     * Returns true if records up to newestExpiredSeqNum remain to be deleted
     */
    public boolean deletePartialRecords(MetaDataObjectBean metadata, int newestExpiredSeqNum, boolean commit) throws DatabaseException
    {
        // A negative limit means nothing is expired, so it returns false without touching the
        // database.
        if (trace.general) trace.info("Deleting legacy trends before (inclusive) seq=["+newestExpiredSeqNum+"] for tid=["+metadata.getTID()+"]"+" commit=["+commit+"]");

        try
        {
            if (newestExpiredSeqNum < 0)
            {
                return false;
            }

            int lastestExpiredSeqNum = deleteRecordsHelper(connector, metadata, newestExpiredSeqNum, commit);
            // The helper returns the last sequence number it covered. Anything short of the limit
            // means further calls are needed.
            return (lastestExpiredSeqNum != newestExpiredSeqNum);
        }
        catch(SQLException ex)
        {
            // After a reconnect the same batch is attempted again. Otherwise the SQLException is
            // converted to a DatabaseException.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex))
                return deletePartialRecords(metadata, newestExpiredSeqNum, commit);

            if (trace.general) trace.error("deletePartialRecords Failed: ", ex);
            throw trendDB.getDatabaseException(ex);
        }    
    }

    /**
     * The limit is the metadata's last sequence number, so every row of the TID is deleted batch
     * by batch. Each batch is committed on the bridge's own connector, not on this instance's
     * connector.
     */
    public void deleteRecords(MetaDataObjectBean metadata, long beforeTime) throws DatabaseException
    {
        if (trace.general) trace.info("Deleting legacy trends before (exclusive) time=["+beforeTime+"] for tid=["+metadata.getTID()+"]");

        try
        {
            int newestExpiredSeqNum = metadata.getLastSequenceNumber();
			int lastestExpiredSeqNum = -1;
            // Starting at -1 forces at least one batch, and the loop ends once a batch reaches the
            // last sequence number.
            while (lastestExpiredSeqNum != newestExpiredSeqNum)
            {
                lastestExpiredSeqNum = deleteRecordsHelper(trendDB.getBridge().getBridgeConnector(), metadata, newestExpiredSeqNum, true);
            }
        }
        catch(SQLException ex)
        {
            if (trendDB.reestablishConnectionIfNeeded(ex))
            {
                deleteRecords(metadata, beforeTime);
                return;
            }

            if (trace.general) trace.error("deleteRecords Failed: ", ex);
            throw trendDB.getDatabaseException(ex);
        }

    }

    public void deleteMetaData(int TID) throws SQLException {
        deleteMetaData(connector, TID);
    }

    private void deleteMetaData(@NotNull DatabaseConnectionAdapter connector, int TID) throws SQLException {
        if (trace.general) {
            trace.info("Deleting legacy MetaData for tid=["+TID+"]");
        }
        String stmtUpdate = "DELETE FROM METADATA WHERE TID_ ="+TID;

        trendDB.getBridge().executeUpdate(connector, stmtUpdate);

    }

    /**
     * The batch starts at last sequence number minus record count and spans at most 10000 numbers.
     * For example, last 25000 with count 20000 deletes 5000 to 15000, and a limit of 12000 ends it
     * at 12000.
     */
    private int deleteRecordsHelper(@NotNull DatabaseConnectionAdapter connector, MetaDataObjectBean metadata, int newestExpiredSeqNum, boolean commit) throws SQLException, DatabaseException {
        if (trace.general) trace.info("Deleting legacy trends before (inclusive) seq=["+newestExpiredSeqNum+"] for tid=["+metadata.getTID()+"]"+" commit=["+commit+"]");

        int tid = metadata.getTID();

		int startSeqNum = metadata.getLastSequenceNumber() - metadata.getRecordCount();
		int endSeqNum = startSeqNum + 10000;
        if (endSeqNum > newestExpiredSeqNum) endSeqNum = newestExpiredSeqNum;

        int numberOfSamplesDeleted = deleteRecordsInSeqNumRange(connector, tid, startSeqNum, endSeqNum);
        // The count drops by the rows actually deleted, which feeds the next batch's start and
        // decides below whether the metadata row survives.
        metadata.setRecordCount(metadata.getRecordCount() - numberOfSamplesDeleted);

        // refresh oldest sample time
        JdbcBridge.JdbcStatementContext stmtCtx = new JdbcBridge.JdbcStatementContext();
        try
        {
            // The row returned for the sequence number just after the batch supplies the new
            // oldest time. If there is none, the stored oldest time is kept.
            stmtCtx = new TrendLegacySupportRetrieverImpl(connector, trendDB).selectTrendDataBySeq(tid, endSeqNum + 1);
            try (ResultSet rs = stmtCtx.getResultSet())
            {
                if (rs.next())
                {
                    Date dateOldestTIDTrend = extractTrendDate(rs);
                    metadata.setOldestSampleTime(dateOldestTIDTrend);
                }
            }
        }
        finally
        {
            trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
        }

        // On Derby or MySQL bridges the row deletes are committed before the metadata is updated
        // or removed, and a second commit follows below.
        if (commit && (trendDB.getBridge() instanceof DerbyBridge || trendDB.getBridge() instanceof MySQLBridge))
            trendDB.getBridge().commit(connector); // TODO probably needs to be refactored out of here
        // With no records left, the metadata row is deleted instead of updated.
        if (metadata.getRecordCount() == 0)
            deleteMetaData(connector, metadata.getTID());
        else
        {
            TrendLegacySupportUpdaterImpl legUpdater = new TrendLegacySupportUpdaterImpl(connector, trendDB);
            legUpdater.updateMetaData(metadata);
        }

        if (commit)
            trendDB.getBridge().commit(connector); // TODO probably needs to be refactored out of here

        return endSeqNum;
    }


    private int deleteRecordsInSeqNumRange(@NotNull DatabaseConnectionAdapter connector, int tid, int startSeqNum, int endSeqNum) throws SQLException
    {
        if (trace.general) trace.info("Deleting legacy trends in range (inclusive) start=["+startSeqNum+"], end=[}"+ " +"+endSeqNum+"] for tid=["+tid+"]");
        StringBuilder buf = new StringBuilder(100);
        // BETWEEN includes both ends, so start and end are both deleted. The returned count is the
        // number of rows the statement removed.
        buf.append("DELETE FROM TRENDDATA WHERE TID_ = ").append(tid);
        buf.append(" AND ")
                .append("SEQUENCENUMBER_")
                .append(" BETWEEN ").append(Integer.toString(startSeqNum));
        buf.append(" AND ").append(Integer.toString(endSeqNum));
        StatsGenerator stats = trendDB.getLegacyStatsFactory().createStatsGenerator();
        stats.deleteStart();
        int numberOfSamplesDeleted = trendDB.getBridge().executeUpdateNow(connector, buf.toString());
        stats.deleteComplete(numberOfSamplesDeleted);
        return numberOfSamplesDeleted;
    }

    private java.util.Date extractTrendDate(ResultSet resultset) throws java.sql.SQLException
    {
        // column 3 holds DATE_STAMP_
        return resultset.getTimestamp(3);
    }
}
