/*
 * Writes changes to aggregation rows of a data series table through the TrendDB bridge, always on
 * the connector given at construction. updateAggregation binds the new buffer, last sequence
 * number and end time into a prepared UPDATE for the row keyed by TID and aggregation ordinal.
 * updateAgregationTimeOffset builds a plain UPDATE text for the start and end times and commits
 * it. Both handle SQLException the same way: if trendDB reports that it re-established the
 * connection, the whole call is repeated; otherwise the error is traced and rethrown as a
 * DatabaseException.
 */
package com.callazo.green.trendframework.updater.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.updater.api.TrendAggregationUpdater;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public class TrendAggregationUpdaterImpl implements TrendAggregationUpdater {
    private static final CJTrace trace = new CJTrace(TrendAggregationUpdaterImpl.class);

    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    public TrendAggregationUpdaterImpl(DatabaseConnectionAdapter connector, TrendDB trendDB) {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    @Override
    public int updateAggregation(@NotNull MetaDataObjectBean mdob, @NotNull AggregationBean updatedAggregationBean) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                // MessageFormat fills only the {0} table name, resolved by the table name mapper
                // from the bean's data series table; every other value goes through a bound
                // parameter.
                String stmtStr = MessageFormat.format("UPDATE {0} SET AGGREGATION_BUFFER = ?, LAST_SEQUENCE_NUMBER = ?, END_TIME_GMT = ? WHERE TID = ? AND AGGREGATION_ORDINAL = ?", trendDB.getTableNameMapper().getDataSeriesTableName(mdob.getDataSeriesTable()));
                ps = trendDB.getBridge().getPreparedStatement(connector, stmtStr);
                ps.setBytes(1, updatedAggregationBean.getSamplesAggregation());
                ps.setInt(2, updatedAggregationBean.getLastSequenceNumber());
                ps.setLong(3, updatedAggregationBean.getEndTimeGmt());
                ps.setLong(4, updatedAggregationBean.getTid());
                ps.setLong(5, updatedAggregationBean.getAggregationOrdinal());
                // The bridge's updated-row count is handed back to the caller unchanged.
                return trendDB.getBridge().executeUpdate(connector, ps);
            } finally {
                // The finally block releases the statement whether binding or execution succeeds
                // or throws, and it runs before the catch below.
                trendDB.getBridge().finishPreparedStatement(connector, ps);
            }
        } catch (SQLException e) {
            // A reconnect turns into a recursive retry with the same arguments, so the retried
            // call builds and binds a fresh statement.
            if (trendDB.reestablishConnectionIfNeeded(connector,e)) {
                return updateAggregation(mdob, updatedAggregationBean);
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw trendDB.getDatabaseException(ps, e.getMessage(), e);
        }
    }

    @Override
    public void updateAgregationTimeOffset(@NotNull MetaDataObjectBean mdob, @NotNull Tid tid, long newStartTime, long newEndTime, int aggregationOrdinal) throws DatabaseException{
        // Values are placed straight into the SQL text; the table suffix comes from getTid() while
        // the TID column is matched against getIntTid().
        String updateDataSeriesStartEndTime = "UPDATE DATASERIES_" + tid.getTid() + " SET START_TIME_GMT = " + newStartTime + ", END_TIME_GMT = " + newEndTime
                + " WHERE TID = " + tid.getIntTid() + " AND AGGREGATION_ORDINAL = " + aggregationOrdinal;

        try {
            trendDB.getBridge().executeUpdate(connector, updateDataSeriesStartEndTime);
            // This path commits through the bridge itself, whereas updateAggregation issues no
            // commit.
            trendDB.getBridge().commit();
        }catch (SQLException e){
            if (trendDB.reestablishConnectionIfNeeded(connector,e)) {
                updateAgregationTimeOffset(mdob, tid, newStartTime, newEndTime, aggregationOrdinal);
                return;
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            // A null statement is passed because this path executes plain text rather than a
            // prepared statement.
            throw trendDB.getDatabaseException((PreparedStatement) null, e.getMessage(), e);
        }
    }
}
