package com.callazo.green.trendframework.retrieval.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBDataseriesSqlHelper;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactoryImpl;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.retrieval.api.TrendAggregationRetriever;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Answers aggregation queries against the data series table named by each trend's metadata. The
 * first two helpers run on the connector given at construction, while
 * selectFirstAggregationIdAfterDate uses the bridge's own connector.
 */
public class TrendAggregationRetrieverImpl implements TrendAggregationRetriever {
    private final static CJTrace trace = new CJTrace(TrendAggregationRetrieverImpl.class);

    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;


    private final TrendDBDataseriesSqlHelper sqlHelper;

    /**
     * {0} is filled with the mapped data series table name through MessageFormat. TID and time
     * stay bind parameters, and times are compared as epoch milliseconds.
     */
    private final static String maxAggregationBeforeDateSql = "SELECT MAX(AGGREGATION_ORDINAL)" +
            " FROM {0}" +
            " WHERE TID = ? AND END_TIME_GMT < ?";
    /**
     * This query picks the newest aggregation that started before the time, so the aggregation
     * that contains the time is included. This differs from the query above, which requires the
     * aggregation to have ended before it.
     */
    private final static String maxAggregationAfterDateSql = "SELECT MAX(AGGREGATION_ORDINAL)" +
            " FROM {0}" +
            " WHERE TID = ? AND START_TIME_GMT < ?";

    public TrendAggregationRetrieverImpl(DatabaseConnectionAdapter connector, TrendDB trendDB) {
        this.trendDB = trendDB;
        this.connector = connector;
        this.sqlHelper = trendDB.getDataseriesSqlHelper();
    }

    @Override
    public int getTotalTrendSampleCountFromAggregations(MetaDataObjectBean mdob) throws DatabaseException {
        // The empty list passed here is not read by the overload, so both forms count every
        // aggregation of the trend.
        return getTotalTrendSampleCountFromAggregations(mdob, new ArrayList<>());
    }

    @Override
    public int getTotalTrendSampleCountFromAggregations(MetaDataObjectBean mdob,
                                                        @NotNull List<AggregationBean> aggregationList) throws DatabaseException {
        try {
            final AtomicInteger totalRecordCount = new AtomicInteger(0);
            // The ordinal range Integer.MIN_VALUE to Integer.MAX_VALUE selects every aggregation.
            // The callback may run once per record, so the count is kept in a holder the lambda
            // can change. The result is an int and can overflow if the total passes
            // Integer.MAX_VALUE.
            sqlHelper.selectRawAggregationRecords(connector, mdob, Integer.MIN_VALUE, Integer.MAX_VALUE, (AggregationBean aggregationBean) -> {
                DBInfo trendDbInfo = trendDB.getDbInfo();
                // A codec factory is built for each record, using the trend DB's configured buffer
                // size and codec id. The codec decodes the sample count stored in the aggregation.
                AggregationCodecFactoryImpl aggregationCodecFactory = new AggregationCodecFactoryImpl(trendDbInfo.getCodecBufferSize(), trendDbInfo.getCodecId());
                AggregationBufferCodec codec = aggregationCodecFactory.createAggregationCodec(aggregationBean);
                totalRecordCount.getAndAdd(codec.getSampleCount());
            });
            return totalRecordCount.get();
        } catch (CJException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Finds newest aggregation before provided time and returns it's sequence number
     * If there are no aggregations, -1 is returned
     * @param metadata - meta data for given trend
     * @param beforeTime - time in milli seconds of sample we are looking for
     * @return int - aggregation seq num, -1 if there are no aggregations
     */
    @Override
    public int getNewestExpiredSeqNum(MetaDataObjectBean metadata, long beforeTime)
            throws DatabaseException {
        try {
            // -1 means no time was given, and then the newest aggregation is returned. The time
            // filter is applied only when the newest sample lies after beforeTime. Otherwise every
            // aggregation qualifies and the last one is the answer.
            if (beforeTime != -1 && metadata.getNewestSampleTime().getTime() > beforeTime) {
                // newest sample time is AFTER input time
                return selectNewestAggregationIdBeforeDate(connector, metadata, new Date(beforeTime));
            }

            // otherwise fall back to the newest aggregation
            return trendDB.getDataseriesSqlHelper().selectLastRawAggregationRecords(connector,metadata).getAggregationOrdinal();
        } catch (SQLException | DatabaseException e) {
            // When the connection can be reestablished, the method retries by calling itself. Each
            // failure that still reports a recoverable connection adds another call level.
            if (trendDB.reestablishConnectionIfNeeded(connector, e))
                return getNewestExpiredSeqNum(metadata, beforeTime);
            trendDB.notifyUser(e);
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Finds sequence number of the aggregation for provided referenceTime
     *
     * @param metadata      - meta data for given trend
     * @param referenceTime - reference time in milli seconds
     * @return aggregation seq num, -1 if the newest sample is not after referenceTime
     */
    @Override
    public int getReferenceSeqNum(MetaDataObjectBean metadata, long referenceTime) throws DatabaseException {
        try {
            // With no reference time, or when all samples are at or before it, no aggregation
            // follows it, so -1 is returned. For example, a newest sample at 1000 and a
            // referenceTime of 1000 gives -1.
            if (referenceTime == -1 || (metadata.getNewestSampleTime().getTime() <= referenceTime))
                return -1;

            final int nextAfterSeqNum = selectFirstAggregationIdAfterDate(metadata, new Timestamp(referenceTime));
            return nextAfterSeqNum;
        } catch (DatabaseException e) {
            // This uses the reestablish overload without a connector, which matches the bridge
            // connector used by selectFirstAggregationIdAfterDate.
            if (trendDB.reestablishConnectionIfNeeded(e))
                return getReferenceSeqNum(metadata, referenceTime);
            trendDB.notifyUser(e);
            throw e;
        }
    }

    /**
     * Selects newest (max) aggregation sequence number with end time before provided date for given trend
     *
     * @param connector - database connector to use
     * @param mdob - meta data for given trend
     * @param dateBefore - date to limit aggregation end time
     * @return int - sequence number for max end time before given date - if there are no records, returns -1
     * @throws DatabaseException if the query fails
     */
    private int selectNewestAggregationIdBeforeDate(DatabaseConnectionAdapter connector,
                                                    MetaDataObjectBean mdob, Date dateBefore) throws DatabaseException {

        // -1 covers both an empty result set and a SQL NULL from MAX over no matching rows.
        int beforeDateAggregationId = -1;
        PreparedStatement pStmt = null;
        try {
            pStmt = trendDB.getBridge().getPreparedStatement(connector, MessageFormat.format(maxAggregationBeforeDateSql,
                    trendDB.getTableNameMapper().getDataSeriesTableName(mdob.getDataSeriesTable())));
            pStmt.setLong(1, mdob.getTID());
            pStmt.setLong(2, dateBefore.getTime());
            JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryPreparedStmt(connector, pStmt);
            try (ResultSet rs = stmtCtx.getResultSet()) {
                if (rs.next()) {
                    beforeDateAggregationId = rs.getInt(1);
                    // getInt returns 0 for SQL NULL, and 0 could be a real ordinal. wasNull tells
                    // the two apart so that NULL maps to -1.
                    if (rs.wasNull()) {
                        beforeDateAggregationId = -1;

                    }
                }
            }
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException", e);
            }
            // The SQLException is converted to the bridge's DatabaseException so the caller's
            // reconnect logic can inspect it.
            throw (trendDB.getBridge().convertException(e));
        } finally {
            // Runs on every path, including the early return inside the try, so the statement is
            // always released on the same connector.
            trendDB.getBridge().finishPreparedStatement(connector, pStmt);
        }

        return beforeDateAggregationId;
    }

    /**
     * Selects newest (max) aggregation sequence number with start time before provided date for given trend
     *
     * @param mdob - meta data for given trend
     * @param dateAfter - date to limit aggregation start time
     * @return int - sequence number for max start time before given date - if there are no records, returns 0
     * @throws DatabaseException if the query fails
     */
    private int selectFirstAggregationIdAfterDate(MetaDataObjectBean mdob, Date dateAfter) throws DatabaseException {
        // Starts at 0, so when no aggregation started before the date the result is 0, not -1. For
        // SQL NULL, getInt has already produced 0, so the early return also yields 0.
        int afterDateAggregationId = 0;
        PreparedStatement pStmt = null;
        // This helper takes its connector from the bridge instead of the field. The same connector
        // is used for executing the query and for finishing the statement.
        DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();
        try {
            pStmt = trendDB.getBridge().getPreparedStatement(MessageFormat.format(maxAggregationAfterDateSql,
                    trendDB.getTableNameMapper().getDataSeriesTableName(mdob.getDataSeriesTable())));
            pStmt.setLong(1, mdob.getTID());
            pStmt.setLong(2, dateAfter.getTime());
            final JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryPreparedStmt(connector, pStmt);
            try (ResultSet rs = stmtCtx.getResultSet()) {
                if (rs.next()) {
                    afterDateAggregationId = rs.getInt(1);
                    if (rs.wasNull())
                        return afterDateAggregationId;
                }
            }
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException", e);
            }
            throw trendDB.getBridge().convertException(e);
        } finally {
            trendDB.getBridge().finishPreparedStatement(connector, pStmt);
        }
        return afterDateAggregationId;
    }

}
