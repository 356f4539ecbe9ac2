/*
 * Reads trend samples from TRENDDATA and trend metadata from METADATA through the TrendDB bridge,
 * as a TrendRetriever. The public sample reads all go through getTrendsDataSet. It picks one of
 * three SQL builders by record limit and direction, maps the rows to CoreTrendRecord objects,
 * trims any surplus and flags bookends from the metadata's last sequence number and record count.
 * Sequence windows use exclusive bounds at both ends, which is why the helpers add or subtract one
 * around the limit. All metadata reads share one positional row mapper. On SQLException most
 * methods ask TrendDB to reconnect and then call themselves again with the same arguments.
 */
package com.callazo.green.trendframework.legacysupport;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendCriteriaValidator;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBMetaDataSqlHelper;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.TrendCalcSample;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValues;
import com.callazo.green.trendframework.retrieval.api.TrendRetriever;
import com.callazo.green.trendframework.retrieval.impl.TrendCalculationRetrievalContainer;
import com.callazo.green.trendframework.statistics.StatsGenerator;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Most queries run on the connector field. getTrendsBookend instead uses the bridge overloads that
 * take no connector, and several lookups run on a connector passed in by the caller.
 */
public class TrendLegacySupportRetrieverImpl implements TrendRetriever {
    private static final CJTrace trace = new CJTrace(TrendLegacySupportRetrieverImpl.class);

    private final TrendDB trendDB;
    /**
     * Stored once at construction. The one-argument constructor reads it from trendDB's bridge, so
     * a connector that the bridge hands out later is not picked up here.
     */
    private final DatabaseConnectionAdapter connector;
    /**
     * Checked at the top of getTrendsDataSet, so invalid limits or dates throw before any
     * statistics read starts or any SQL runs.
     */
    private final TrendCriteriaValidator criteriaValidator = new TrendCriteriaValidator();

    public TrendLegacySupportRetrieverImpl(@NotNull TrendDB trendDB) {
        this.trendDB = trendDB;
        connector = trendDB.getBridge().getBridgeConnector();
    }

    /**
     * Lets the caller pick the connection that every connector-based query in this instance runs
     * on.
     */
    public TrendLegacySupportRetrieverImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    /**
     * Three modes. A limit of 0 returns every record between the optional dates. Otherwise a
     * window of limitNumOfRecords sequence numbers is read forward from the start or backward from
     * the end. In those windows an nSeqNum of -1 means the anchor is derived from the dates or the
     * metadata. dataSamplesOnly keeps only record types from DATUM_TYPE_BOOLEAN to
     * DATUM_TYPE_NULL.
     */
    @Override
    public TrendResponseObject getTrendsDataSet(MetaDataObjectBean metadata, Date startDate, Date endDate, int limitNumOfRecords, boolean directionFromStart, boolean dataSamplesOnly, int nSeqNum) throws DatabaseException,
            CJDataValueException {
        JdbcBridge.JdbcStatementContext stmtCtx;
        criteriaValidator.assertValidRecordLimits(limitNumOfRecords, startDate, endDate);
        criteriaValidator.assertValidDates(startDate, endDate);
        TrendResponseObject trendresponseobj = new TrendResponseObject();
        List<CoreTrendRecord> records = null;
        // Starts as an empty context so that if a select helper throws, the finally block below
        // still has a non-null context to ask for its statement.
        stmtCtx = new JdbcBridge.JdbcStatementContext();
        // A new generator is made on each call, and the readStart here is paired with exactly one
        // readComplete in the outer finally.
        final StatsGenerator stats = trendDB.getLegacyStatsFactory().createStatsGenerator();
        try {
            stats.readStart();
            try {
                // Limit 0 wins over direction and nSeqNum. Those two values only matter for
                // limited windows.
                if (limitNumOfRecords == 0) {
                    stmtCtx = selectUnlimitedTrendData(connector, metadata.getTID(), startDate, endDate, dataSamplesOnly);
                } else if (directionFromStart) {
                    stmtCtx = selectTrendDataFromStart(connector, metadata, startDate, endDate, limitNumOfRecords, nSeqNum, dataSamplesOnly);
                } else {
                    stmtCtx = selectTrendDataFromEnd(connector, metadata, startDate, endDate, limitNumOfRecords, nSeqNum, dataSamplesOnly);
                }
                // Try-with-resources closes the result set before the finally block below closes
                // its statement.
                try (ResultSet rs1 = stmtCtx.getResultSet()) {
                    records = extractRecordsFromResultSet(rs1);

                    // Only the forward path can overshoot. When it anchors on a start date it
                    // widens the window by seqMaxOffset, so more rows than the limit can come
                    // back. subList returns a view of the extracted list, not a copy.
                    if (directionFromStart && limitNumOfRecords > 0 && records.size() > limitNumOfRecords) {
                        records = records.subList(0, limitNumOfRecords);
                    }
                
                    trendresponseobj.setResultList(records);
                }
            } finally {
                // Runs even when extraction throws, so the statement is released before the
                // SQLException reaches the reconnect logic.
                trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
            }
        } catch (SQLException ex) {
            // The retry is a recursive call that revalidates and opens a new stats generator. It
            // repeats only while reestablishConnectionIfNeeded reports a reconnect. Otherwise the
            // exception is converted by TrendDB.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex)) {
                return getTrendsDataSet(metadata, startDate, endDate, limitNumOfRecords,
                        directionFromStart, dataSamplesOnly, nSeqNum);
            }
            if (trace.general) {
                trace.error("SQLException: ", ex);
            }
            throw trendDB.getDatabaseException(ex);
        } finally {
            // Reports the count even when the read failed, so each readStart above gets a
            // completion.
            if (trendresponseobj.getResultList() != null) {
                stats.readComplete(trendresponseobj.getResultList().size());
            } else {
                stats.readComplete(0);
            }
        }

        // mark bookends when records exist before or after the returned range
        if (!records.isEmpty()) {

            // first check the beginning
            CoreTrendRecord firstRecord = records.get(0);
            // The oldest retained sequence is lastSeqNum - recordCount + 1. With lastSeqNum 1000
            // and recordCount 100 that is 901. A first returned record of 905 sets the first
            // bookend, and a last returned record of 990 (below 1000) sets the last bookend.
            int lastSeqNum = metadata.getLastSequenceNumber();
            int recordCount = metadata.getRecordCount();
            // there are records before the first returned one
            if (firstRecord.getSequenceNumber() > (lastSeqNum - recordCount + 1)) {
                trendresponseobj.setFirstBookend();
            }

            // finally check the end
            CoreTrendRecord lastRecord = records.get(records.size() - 1);
            // there are records after the last returned one
            if (lastRecord.getSequenceNumber() < lastSeqNum) {
                trendresponseobj.setLastBookend();
            }
        }

        return trendresponseobj;
    }

    @Override
    public TrendResponseObject getAllTrendDataFromSequenceNumber(MetaDataObjectBean metadata, int startingSequenceNumberInclusive, int endingSequenceNumberInclusive) throws DatabaseException, CJDataValueException {

        // Both ends are inclusive. Start 10 and end 19 give a limit of 10.
        int limitRecordsInMBStr = endingSequenceNumberInclusive - startingSequenceNumberInclusive + 1 ;

        // The start is passed minus one because the forward window's lower bound is exclusive.
        // With nSeqNum 9 and limit 10, the window is greater than 9 and less than 20, which gives
        // sequences 10 to 19. Dates are null, so no date filter is added.
        return getTrendsDataSet(metadata, null, null, limitRecordsInMBStr, true, false, startingSequenceNumberInclusive - 1);
    }

    @Override
    public TrendResponseObject getAllTrendDataByDate(MetaDataObjectBean metadata, Date startingDateInclusive, Date endingDateInclusive) throws DatabaseException, CJDataValueException {
        // A limit of 0 sends this to the unlimited query, so the direction and sequence arguments
        // have no effect. Both dates are inclusive there.
        return getTrendsDataSet(metadata, startingDateInclusive, endingDateInclusive,0, true, false, 0);
    }

    @Override
    public TrendResponseObject getSamplesOnlyTrendDataByDate(MetaDataObjectBean metadata, @NotNull Date startingDateInclusive, @NotNull Date endingDateInclusive) throws DatabaseException, CJDataValueException {
        // Same unlimited query as above, but restricted to the sample record-type range.
        return getTrendsDataSet(metadata, startingDateInclusive, endingDateInclusive, 0, true, true, 0);
    }

    /**
     * Finds the record nearest the reference sequence on one side, limited to the given record
     * types. Only 300 sequence numbers on that side are searched, and null is returned when none
     * match within that span.
     */
    @Override
    public CoreTrendRecord getTrendsBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes, boolean startBookend) throws DatabaseException {
        if (trace.general) {
            trace.info("START getTrendsBookend: tid=[" + metadata.getTID() + "] referenceNumber=[" + referenceSeqNum + "] reading buffered bookends");
        }
        // Negative for the start bookend so that reference + PAGE_AMOUNT is the lower edge of the
        // search window.
        int PAGE_AMOUNT = startBookend ? -300 : 300; //Amount of records needed to find bookend
        Statement stmt = null;

        try { //Construct query
            StringBuilder buf = new StringBuilder(250);
            buf.append("SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_  FROM TRENDDATA WHERE TID_ = ");
            buf.append(metadata.getTID());
            if (startBookend) {
                // Start side: from reference - 300 up to, but not including, the reference.
                buf.append(" AND SEQUENCENUMBER_ >= ").append(referenceSeqNum + PAGE_AMOUNT);
                buf.append(" AND SEQUENCENUMBER_ < ").append(referenceSeqNum);
            } else {
                // End side: after the reference up to reference + 300 inclusive.
                buf.append(" AND SEQUENCENUMBER_ > ").append(referenceSeqNum);
                buf.append(" AND SEQUENCENUMBER_ <= ").append(referenceSeqNum + PAGE_AMOUNT);
            }
            //If only one record type, simply use =, if more use IN
            if (dataTypes.size() == 1) {
                buf.append(" AND RECORD_TYPE_ = ").append(dataTypes.get(0));
            } else {
                // Every type is followed by a comma. The replace below turns the final comma into
                // the closing parenthesis, so types 1 and 2 become IN (1,2).
                buf.append(" AND RECORD_TYPE_ IN (");
                for (Integer dataType : dataTypes) {
                    buf.append(dataType).append(',');
                }
                buf.replace(buf.length() - 1, buf.length(), ")");
            }
            // Descending order for the start bookend and ascending order for the end bookend make
            // the first row the one nearest the reference.
            if (startBookend) {
                buf.append(" ORDER BY SEQUENCENUMBER_ DESC");
            } else {
                buf.append(" ORDER BY SEQUENCENUMBER_ ASC");
            }
             //Gather first set of X records
            try {
                // Uses the single-argument executeQuery, not the connector overload used by the
                // other reads.
                stmt = trendDB.getBridge().executeQuery(buf.toString());
                //No matching record found, return null
                if (!stmt.getResultSet().next()) return null;

                CoreTrendRecord theBookend = createRecordFromResultSet(stmt.getResultSet()); //Return first record from list
                if (trace.general) {
                    trace.info("END getTrendsBookend: tid=[" + metadata.getTID() + "], startBookend=[" + startBookend + "], " +
                            " theBookend=[" + (theBookend != null? theBookend.toString() : "null") + "]");
                }

                return theBookend;
            } finally {
                trendDB.getBridge().closeStatement(stmt);
            }

        } catch (SQLException ex) {
            // Uses the reconnect overload without a connector, matching the query above, and
            // retries the whole lookup on success.
            if (trendDB.reestablishConnectionIfNeeded(ex)) {
                return getTrendsBookend(metadata, referenceSeqNum, dataTypes, startBookend);
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw trendDB.getDatabaseException(ex);
        }

    }

    /**
     * Returns one trend record before the referenceSeqNum, with given data type and status
     */
    @Override
    public CoreTrendRecord getStartBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes) throws DatabaseException {
        return getTrendsBookend(metadata, referenceSeqNum, dataTypes, true);
    }

    /**
     * Returns one trend record after the referenceSeqNum, with given data type and status
     */
    @Override
    public CoreTrendRecord getEndBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes) throws DatabaseException {
        return getTrendsBookend(metadata, referenceSeqNum, dataTypes, false);
    }

    /**
     * Reads one exact sequence number on the connector field. The caller owns the returned context
     * and must close it.
     */
    public JdbcBridge.JdbcStatementContext selectTrendDataBySeq(int TID, int seqNum) throws SQLException {
        return trendDB.getBridge().executeQueryString(connector, "SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_  FROM TRENDDATA WHERE TID_ =" + TID + " AND SEQUENCENUMBER_ = " + seqNum);
    }

    /**
     * Shared row mapper for every METADATA select in this class. Each of those selects lists the
     * same eleven columns in the same order, because extractMetaData reads them by position.
     */
    private final TrendDBMetaDataSqlHelper.MetaDataExtractor mdExtractor = TrendLegacySupportRetrieverImpl.this::extractMetaData;


    /**
     * Binds the TID as a parameter and returns the first match, or null when no row exists.
     */
    public MetaDataObjectBean selectMetaData(int TID) throws DatabaseException {
        TrendDBMetaDataSqlHelper sqlHelper = trendDB.getMetaDataSqlHelper();

        final String stmtSelect = "SELECT  TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_  FROM METADATA WHERE TID_ = ?";

        //Place replacement value into list
        List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
        args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.INTEGER, TID));

        List<MetaDataObjectBean> mdList = sqlHelper.selectMetaDataHelper(connector, stmtSelect, args, mdExtractor);
        return (mdList.size() > 0 ? mdList.get(0) : null);
    }

    /**
     * Both date bounds are optional and inclusive. When both are null, every record for the TID is
     * returned in sequence order.
     */
    private JdbcBridge.JdbcStatementContext selectUnlimitedTrendData(DatabaseConnectionAdapter connector, int TID, Date startDate, Date endDate, boolean dataSamplesOnly) throws SQLException {
        StringBuilder buf = new StringBuilder(200);
        buf.append("SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_  FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);
        if (startDate != null) {
            buf.append(" AND DATE_STAMP_ >=");
            buf.append(JdbcUtils.toTSEscapeFormat(startDate));
        }
        if (endDate != null) {
            buf.append(" AND DATE_STAMP_ <=");
            buf.append(JdbcUtils.toTSEscapeFormat(endDate));
        }
        // Sample types form a contiguous range of type codes from DATUM_TYPE_BOOLEAN to
        // DATUM_TYPE_NULL, so two comparisons select them all.
        if (dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ");
            buf.append(CoreTrendRecord.DATUM_TYPE_BOOLEAN);
            buf.append(" AND RECORD_TYPE_ <= ");
            buf.append(CoreTrendRecord.DATUM_TYPE_NULL);
        }
        buf.append(" ORDER BY SEQUENCENUMBER_");
        return trendDB.getBridge().executeQueryString(connector, buf.toString());
    }

    /**
     * Builds a forward window with exclusive bounds minSeqNum and maxSeqNum, then adds the
     * end-date filter when an end date is given.
     */
    private JdbcBridge.JdbcStatementContext selectTrendDataFromStart(DatabaseConnectionAdapter connector, MetaDataObjectBean metadata, Date startDate, Date endDate, int limitNumOfRecords, int nSeqNum, boolean dataSamplesOnly) throws SQLException {
        int minSeqNum, maxSeqNum;
        //No starting sequence number given
        if (nSeqNum == -1) {
            if (startDate == null) {
                // Starts just below the oldest retained record. With lastSeqNum 1000, recordCount
                // 100 and limit 50: min is 900 and max is 951, which reads 901 to 950.
                minSeqNum = metadata.getLastSequenceNumber() - metadata.getRecordCount();
                maxSeqNum = minSeqNum + limitNumOfRecords + 1;
            } else {
                // MAX of sequences strictly before the date is the exclusive lower bound, so a
                // record stamped at the date is included; if none exist, the scan begins just
                // before the oldest retained record.
                minSeqNum = selectSeqNum(connector, metadata.getTID(), startDate, false, metadata.getLastSequenceNumber() - metadata.getRecordCount());
                // Widened by seqMaxOffset beyond the limit, so this case can return more than the
                // limit. getTrendsDataSet trims the result afterwards.
                maxSeqNum = minSeqNum + limitNumOfRecords + seqMaxOffset;
            }
        } else {
            // A supplied nSeqNum is itself the exclusive lower bound, so reading starts at nSeqNum
            // + 1.
            minSeqNum = nSeqNum;
            maxSeqNum = minSeqNum + limitNumOfRecords + 1;
        }

        if (endDate != null) {
            return selectLimitedTrendData(connector, metadata.getTID(), minSeqNum, maxSeqNum, endDate, true, dataSamplesOnly);
        } else {
            return selectTrendDataBySeq(connector, metadata.getTID(), minSeqNum, maxSeqNum, dataSamplesOnly);
        }

    }

    /**
     * Extra sequence span added to a forward window when it is anchored on a start date.
     */
    private static final int seqMaxOffset = 100;

    /**
     * Returns the smallest sequence strictly after the date (isMinimum) or the largest strictly
     * before it. defaultValue is returned for a null date, for no rows, or for a NULL aggregate.
     */
    private int selectSeqNum(DatabaseConnectionAdapter connector, int TID, Date date, boolean isMinimum, int defaultValue) throws SQLException {
        if (date == null) {
            return defaultValue;
        } else {
            StringBuilder buf = new StringBuilder(150);
            buf.append("SELECT ");
            buf.append(isMinimum ? "MIN" : "MAX");
            buf.append("(SEQUENCENUMBER_) FROM TRENDDATA ");
            // Adds a table hint naming the TID/date index only when the bridge reports that it
            // needs one.
            if (trendDB.getBridge().isIndexHintNeeded()) {
                buf.append("WITH (INDEX (TIDDATE_IDX)) ");
            }
            buf.append("WHERE TID_ = ");
            buf.append(TID);
            buf.append(" AND DATE_STAMP_ ");
            buf.append(isMinimum ? "> " : "< ");
            buf.append(JdbcUtils.toTSEscapeFormat(date));
            CJTimer timer = null;
            // The timer exists only when detail tracing is on, and it is read only under that same
            // flag.
            if (trace.detail) {
                timer = new CJTimer();
            }
            try (JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryString(connector, buf.toString())) {
                if (trace.detail) {
                    trace.info("Time to execute query :" + timer.elapsed());
                }
                if (stmtCtx.getResultSet().next()) {
                    int tmpSeq = stmtCtx.getResultSet().getInt(1);
                    // An aggregate over no matching rows yields one NULL row. getInt returns 0 for
                    // it, so wasNull is what tells it apart from a real sequence 0.
                    return stmtCtx.getResultSet().wasNull() ? defaultValue : tmpSeq;
                }

            }
        }
        return defaultValue;
    }

    /**
     * Builds a backward window that ends just before maxSeqNum and spans exactly limitNumOfRecords
     * sequence numbers, so no trimming is needed afterwards.
     */
    private JdbcBridge.JdbcStatementContext selectTrendDataFromEnd(DatabaseConnectionAdapter connector, MetaDataObjectBean metadata, Date startDate, Date endDate, int limitNumOfRecords, int nSeqNum, boolean dataSamplesOnly) throws SQLException {

        int minSeqNum;
        int maxSeqNum = nSeqNum;

        if (nSeqNum == -1) {
            // Defaults to lastSeqNum + 1 so that the exclusive upper bound still includes the
            // newest record, both when there is no end date and when nothing lies after it.
            maxSeqNum = selectSeqNum(connector, metadata.getTID(), endDate, true, metadata.getLastSequenceNumber() + 1);
        }
        // With max 1001 and limit 50, min is 950, and the window reads 951 to 1000.
        minSeqNum = maxSeqNum - limitNumOfRecords - 1;
        if (startDate != null) {
            return selectLimitedTrendData(connector, metadata.getTID(), minSeqNum, maxSeqNum, startDate, false, dataSamplesOnly);
        } else {
            return selectTrendDataBySeq(connector, metadata.getTID(), minSeqNum, maxSeqNum, dataSamplesOnly);
        }
    }

    /**
     * The single date bounds the far side of the window. A forward window keeps rows at or before
     * its end date, and a backward window keeps rows at or after its start date.
     */
    private JdbcBridge.JdbcStatementContext selectLimitedTrendData(DatabaseConnectionAdapter connector, int TID, int minSeqNum, int maxSeqNum, Date date, boolean directionFromStart, boolean dataSamplesOnly) throws SQLException {
        StringBuilder buf = new StringBuilder(250);
        buf.append("SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_  FROM TRENDDATA WHERE TID_ =").append(TID);
        buf.append(" AND SEQUENCENUMBER_ > ").append(minSeqNum);
        buf.append(" AND SEQUENCENUMBER_ < ").append(maxSeqNum);
        buf.append(" AND DATE_STAMP_ ");
        buf.append(directionFromStart ? "<= " : ">= ");
        buf.append(JdbcUtils.toTSEscapeFormat(date));
        if (dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ").append(CoreTrendRecord.DATUM_TYPE_BOOLEAN);
            buf.append(" AND RECORD_TYPE_ <= ").append(CoreTrendRecord.DATUM_TYPE_NULL);
        }
        buf.append(" ORDER BY SEQUENCENUMBER_");
        return trendDB.getBridge().executeQueryString(connector, buf.toString());
    }

    /**
     * Sequence-only window with exclusive bounds and optional sample-type filtering.
     */
    private JdbcBridge.JdbcStatementContext selectTrendDataBySeq(DatabaseConnectionAdapter connector, int TID, int minSeqNum, int maxSeqNum, boolean dataSamplesOnly) throws SQLException {
        StringBuilder buf = new StringBuilder(200);
        buf.append("SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_  FROM TRENDDATA WHERE TID_ =");
        buf.append(TID);
        buf.append(" AND SEQUENCENUMBER_ > ").append(minSeqNum);
        buf.append(" AND SEQUENCENUMBER_ < ").append(maxSeqNum);
        if (dataSamplesOnly) {
            buf.append(" AND RECORD_TYPE_ >= ").append(CoreTrendRecord.DATUM_TYPE_BOOLEAN);
            buf.append(" AND RECORD_TYPE_ <= ").append(CoreTrendRecord.DATUM_TYPE_NULL);
        }
        buf.append(" ORDER BY SEQUENCENUMBER_");
        return trendDB.getBridge().executeQueryString(connector, buf.toString());
    }

    /**
     * Reads by column position in the TRENDDATA select order. Column 2, the TID, is skipped
     * because the record does not store it.
     */
    private CoreTrendRecord createRecordFromResultSet(ResultSet resultset) throws SQLException {
        CoreTrendRecord record = new CoreTrendRecord();

        int seqNum = resultset.getInt(1);
        record.setSequenceNumber(seqNum);

        Date tempdate = resultset.getTimestamp(3);
        record.setTimestamp(tempdate);

        int valueType = resultset.getInt(4);
        String dataValue = resultset.getString(5);
        // The type code is passed with the raw string so the record can interpret the stored text.
        record.setRawValue(valueType, dataValue);

        int statusFlags = resultset.getInt(6);
        record.setStatusFlags(statusFlags);

        return record;
    }

    /**
     * Returns an empty list, never null, when there are no rows. getTrendsDataSet depends on this
     * when it calls isEmpty.
     */
    private List<CoreTrendRecord> extractRecordsFromResultSet(ResultSet resultset) throws SQLException {
        List<CoreTrendRecord> list = new ArrayList<>();

        while (resultset.next()) {
            list.add(createRecordFromResultSet(resultset));
        }

        return list;
    }

    MetaDataObjectBean extractMetaData(ResultSet rs) throws SQLException {
        MetaDataObjectBean metadata = trendDB.getMetaDataObjectFactory().create();

        metadata.setTID(rs.getInt(1));
        metadata.setTrendLogSourcePath(rs.getString(2));
        metadata.setOldestSampleTime(rs.getTimestamp(3));
        metadata.setNewestSampleTime(rs.getTimestamp(4));
        metadata.setRecordCount(rs.getInt(5));
        metadata.setDataType(rs.getInt(6));
        metadata.setLastSequenceNumber(rs.getInt(7));
        metadata.setProtocolString(rs.getString(8));
        metadata.setSourceProperty(rs.getString(9));
        // The equipment dbid is read as a double and truncated to long.
        metadata.setEquipmentDbid((long)rs.getDouble(10));
        metadata.setRelativePath(rs.getString(11));

        return metadata;
    }

    /**
     * Runs with an empty argument list, ordered by TID. A new helper is built here instead of
     * using trendDB.getMetaDataSqlHelper().
     */
    public List<MetaDataObjectBean> getAllMetaData() throws com.callazo.green.core.database.DatabaseException {
        TrendDBMetaDataSqlHelper metaDataSqlHelper = new TrendDBMetaDataSqlHelper(trendDB, trendDB.getMetaDataObjectFactory());

        final String sql = "SELECT  TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_  FROM METADATA ORDER BY TID_ ASC";

        return metaDataSqlHelper.selectMetaDataHelper(connector, sql, Collections.emptyList(), mdExtractor);
    }

    public List<MetaDataObjectBean> getAllMetaData(String trendLogSourcePathStartsWith) throws DatabaseException {
        TrendDBMetaDataSqlHelper metaDataSqlHelper = new TrendDBMetaDataSqlHelper(trendDB, trendDB.getMetaDataObjectFactory());

        final String sql = "SELECT  TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_  FROM METADATA WHERE SOURCEPATH_ LIKE ? ORDER BY TID_ ASC";

        //Place replacement string into list
        List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
        // The '%' makes this a prefix match. Any '%' or '_' inside the prefix also acts as a LIKE
        // wildcard, and a null prefix becomes the literal text null%.
        args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, trendLogSourcePathStartsWith + '%'));

        return metaDataSqlHelper.selectMetaDataHelper(connector, sql, args, mdExtractor);
    }

    /**
     * Lookup order: first equipment dbid plus relative path, then source path, then creation if
     * createIfNeeded is true. Returns null when nothing is found and creation is not requested.
     */
    public MetaDataObjectBean selectMetaData(DatabaseConnectionAdapter connector, MetaDataCriteriaBuilder metaDataCriteria,
                                             final String trendLogSourcePath, boolean createIfNeeded) throws DatabaseException {
        if (trace.general) {
            trace.info("Finding MetaData object: " + trendLogSourcePath);
        }
        long eqDbid;
        String relativePath;
        try {
            // Must run before the two getters below, which read values derived from the path. Its
            // failure is rethrown as a DatabaseException.
            metaDataCriteria.initialize(trendLogSourcePath);

            eqDbid = metaDataCriteria.getTrendSourceIdentifier();
            relativePath = metaDataCriteria.getTrendSourceRelativePath();
            if (trace.general) {
                trace.info("Equipment dbid: " + Long.toString(eqDbid) + "  Relative path: " + relativePath);
            }
        } catch (CJException ex) {
            String msg = "Could not get MetaData object: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }

        MetaDataObjectBean mdo;

        mdo = selectMetaData(connector, eqDbid, relativePath);

        if (mdo != null) {
            return mdo;
        }

        // fall back to lookup by source path, then record the equipment dbid
        mdo = selectMetaData(connector, trendLogSourcePath);

        if (mdo != null) {
            // A row found only by source path is given the equipment dbid and written back, so the
            // next lookup can match it by dbid and relative path.
            mdo.setEquipmentDbid(eqDbid);
            trendDB.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(mdo);
            return mdo;
        }

        if (createIfNeeded) {
            if (trace.general) {
                trace.info("MetaData object NOT found! Creating one...");
            }
            try {
                TrendDBMetaDataSqlHelper metaDataSqlHelper = new TrendDBMetaDataSqlHelper(trendDB, trendDB.getMetaDataObjectFactory());
                metaDataCriteria.updateTrendLogSourceProperty();
                // The source property is refreshed before creation. Inserts go through a new
                // TrendLegacySupportCreatorImpl on the connector that the helper hands to the
                // lambda.
                return metaDataSqlHelper.createMetaData(connector, metaDataCriteria, trendLogSourcePath, eqDbid, relativePath, (connector1, mdo1, assignNewTid) -> new TrendLegacySupportCreatorImpl(connector1, trendDB).insertMetaData(mdo1, assignNewTid), true);
            } catch (DatabaseException e) {
                // A reconnect restarts the whole lookup, including initialize, because another
                // caller may have created the row in the meantime. Without a reconnect the user is
                // notified and the exception is rethrown.
                if (trendDB.reestablishConnectionIfNeeded(e)) {
                    return selectMetaData(connector, metaDataCriteria, trendLogSourcePath, createIfNeeded);
                }
                trendDB.notifyUser(e);
                throw e;
            } catch (CJException ex) {
                String msg = "Could not determine trendLogSourceProperty for trends source [" + trendLogSourcePath + "]";
                if (trace.general) {
                    trace.error(msg, ex);
                }
                throw new DatabaseException(msg + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Exact match on the full source path, returning the first row or null.
     */
    private MetaDataObjectBean selectMetaData(DatabaseConnectionAdapter connector, String trendLogSourcePath) throws DatabaseException {
        TrendDBMetaDataSqlHelper sqlHelper = trendDB.getMetaDataSqlHelper();

        //Place replacement string into list
        List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
        args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, trendLogSourcePath));

        List<MetaDataObjectBean> mdList = sqlHelper.selectMetaDataHelper(connector, "SELECT  TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_  FROM METADATA WHERE SOURCEPATH_ = ?", args, mdExtractor);
        return (mdList.size() > 0 ? mdList.get(0) : null);
    }

    MetaDataObjectBean selectMetaData(DatabaseConnectionAdapter connector, long eqDbid, String relativePath) throws DatabaseException {
        TrendDBMetaDataSqlHelper sqlHelper = trendDB.getMetaDataSqlHelper();

        //Place replacement values into list
        List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
        // Bound as INTEGER, so only dbids that fit in an int keep their value. The cast keeps the
        // low 32 bits.
        args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.INTEGER, (int)eqDbid));
        args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, relativePath));

        List<MetaDataObjectBean> mdList = sqlHelper.selectMetaDataHelper(connector, "SELECT  TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_  FROM METADATA WHERE EQUIPMENT_DBID_ = ? AND RELATIVE_PATH_ = ?", args, mdExtractor);
        return (mdList.size() > 0 ? mdList.get(0) : null);
    }


    /**
     * Scans REAL records in a single pass, with the start date inclusive and the end date
     * exclusive. Results are returned in the order of calcs, together with the raw minimum,
     * maximum and total values.
     */
    @Override
    public TrendCalculationRetrievalContainer selectCalculatedTrendData(MetaDataObjectBean metadata, Date startDate, Date endDate, TrendCalculationType[] calcs) throws DatabaseException {
        // initialize statistics variables
        int count = 0;
        // Infinities let the first value set both extremes. With no rows, they are returned
        // unchanged and both dates stay null.
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        Date minDate = null;
        Date maxDate = null;
        double total = 0;

        // iterate through trend samples
        try {
            Statement stmt = null;
            try {
                StringBuilder buf = new StringBuilder(200);
                buf.append("SELECT DATA_VALUE_, DATE_STAMP_");
                buf.append(" FROM TRENDDATA WHERE TID_ =").append(metadata.getTID());
                if (startDate != null)
                    buf.append(" AND DATE_STAMP_ >=").append(JdbcUtils.toTSEscapeFormat(startDate));
                if (endDate != null)
                    buf.append(" AND DATE_STAMP_ <").append(JdbcUtils.toTSEscapeFormat(endDate));
                buf.append(" AND RECORD_TYPE_ = ").append(CoreTrendRecord.DATUM_TYPE_REAL);
                stmt = trendDB.getBridge().executeQuery(connector, buf.toString());
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    // DATA_VALUE_ is stored as text. A value that is not numeric throws
                    // NumberFormatException, which the catch below does not handle.
                    float value = Float.parseFloat(rs.getString(1));
                    count++;
                    total += value;
                    // Strict comparisons keep the date of the first occurrence. For values 2, 5,
                    // 2, the minimum date is that of the first 2.
                    if (value < minimum) {
                        minimum = value;
                        minDate = rs.getTimestamp(2);
                    }
                    if (value > maximum) {
                        maximum = value;
                        maxDate = rs.getTimestamp(2);
                    }
                }
            } finally {
                trendDB.getBridge().closeStatement(connector, stmt);
            }
        } catch (SQLException ex) {
            //Try to reestablish a connection if connection lost to the database
            if (trendDB.reestablishConnectionIfNeeded(connector, ex)) {
                return selectCalculatedTrendData(metadata, startDate, endDate, calcs);
            }
            if (trace.general)
                trace.error("SQLException: ", ex);
            throw trendDB.getDatabaseException(ex);
        }

        // prepare output
        Object[] results = new Object[calcs.length];
        // Each slot matches the calcs entry at the same index, and an unhandled type leaves null.
        // The average ternary promotes 0 to a Double. For values 2, 5, 2: count 3, total 9.0,
        // average 3.0. A total of 0 returns 0.0 without dividing, which also covers count 0.
        for (int i = 0; i < calcs.length; i++) {
            TrendCalculationType type = calcs[i];
            if (type == TrendCalculationType.CALC_COUNT)
                results[i] = count;
            else if (type == TrendCalculationType.CALC_MINIMUM)
                results[i] = new TrendCalcSample(minimum, minDate);
            else if (type == TrendCalculationType.CALC_MAXIMUM)
                results[i] = new TrendCalcSample(maximum, maxDate);
            else if (type == TrendCalculationType.CALC_TOTAL)
                results[i] = total;
            else if (type == TrendCalculationType.CALC_AVERAGE)
                results[i] = total == 0? 0 : total / count;
        }

        TrendMinMaxTotalCalcValues calcValues = new TrendMinMaxTotalCalcValues(minimum, maximum, minDate, maxDate, total, count);

        return new TrendCalculationRetrievalContainer(results, calcValues);
    }

    /**
     * A tid of -1 means the sum over all trends, not a single TID.
     */
    public long getTotalTrendSampleCount() throws TrendDataAccessException, DatabaseException {
        return getTotalTrendSampleCount(connector, -1);
    }

    public long getTotalTrendSampleCount(DatabaseConnectionAdapter connector, int tid) throws TrendDataAccessException, DatabaseException {
        String rowCountSQL;
        if (tid == -1) {
            // Compares the bridge type name without regard to case. MySQL gets the UNSIGNED
            // INTEGER cast, and every other bridge gets the BIGINT cast.
            if (trendDB.getBridgeType().equalsIgnoreCase("MySQL")) {
                rowCountSQL = "Select SUM(CAST(RECORDCOUNT_ AS UNSIGNED INTEGER)) From METADATA";
            } else {
                rowCountSQL = "Select SUM(CAST(RECORDCOUNT_ AS BIGINT)) From METADATA";
            }
        }
        else
            rowCountSQL = "Select RECORDCOUNT_ From METADATA WHERE TID_ =" + tid;

        TrendDBMetaDataSqlHelper sqlHelper = trendDB.getMetaDataSqlHelper();
        return sqlHelper.execSelectSQLWithIntResult(connector, rowCountSQL);
    }

    @Override
    public void toProxyStream(ObjectOutputStream oos, int TID, int firstSeqNum, int lastSeqNum) throws IOException {
    }
}
