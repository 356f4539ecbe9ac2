/*
 * Reads and writes the rows of the trend data-series tables. Each row stores one aggregation
 * buffer for a trend ID (TID), keyed by an aggregation ordinal and carrying a last sequence number
 * and GMT start and end times. The physical table name always comes from the mapper, built from
 * either the MetaDataObjectBean's data-series table id or the TID. Every statement is obtained
 * from the bridge and released in a finally block. On SQLException several methods ask
 * trendDb.reestablishConnectionIfNeeded and, if it returns true, call themselves again with the
 * same arguments; otherwise the error becomes a DatabaseException.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.aggregator.AggregationPacketImpl;
import com.callazo.green.trendframework.cardinality.CardinalityCalculator;
import com.callazo.green.trendframework.cardinality.CardinalityGenerationException;
import com.callazo.green.trendframework.cardinality.TableNameByCardinalityMapper;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;
import com.callazo.green.trendframework.statistics.StatsGenerator;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All state is the four final fields fixed by the constructors; each query method builds its SQL
 * text afresh on every call.
 */
public class TrendDBDataseriesSqlHelper
{
    /**
     * Log calls are gated on different trace flags (on, general, verbose, detail), so the same
     * failure may or may not be logged depending on which flag guards it.
     */
    private static final CJTrace trace = new CJTrace(TrendDBDataseriesSqlHelper.class);

    private final TrendDB trendDb;
    /**
     * Table definition handed to trendDb.createTable whenever a new data-series table is created.
     */
    private final DatabaseDefinition.TableDefinition dataSeriesTD;
    /**
     * Used only by selectTrendRecord to decode a stored buffer back into trend records.
     */
    private final AggregationCodecFactory codecFactory;
    /**
     * Turns a data-series table id or a TID into the physical table name that is spliced into
     * every SQL string.
     */
    private final TableNameByCardinalityMapper tableNameMapper;

    public TrendDBDataseriesSqlHelper(TrendDB trendDb, DatabaseDefinition.TableDefinition dataSeriesTD, AggregationCodecFactory codecFactory)
    {
        this.trendDb = trendDb;
        this.dataSeriesTD = dataSeriesTD;
        this.codecFactory = codecFactory;

        // The mapper is read from trendDb once here and reused by every query for the life of this
        // helper.
        this.tableNameMapper = trendDb.getTableNameMapper();
    }

    public TrendDBDataseriesSqlHelper(TrendDbResolver tDbResolver, DatabaseDefinition.TableDefinition dataSeriesTD, AggregationCodecFactory codecFactory)
    {
        // Resolves the TrendDB once and delegates, so both constructors leave the object in the
        // same state.
        this(tDbResolver.getTrendDB(), dataSeriesTD, codecFactory);
    }

    public void dropDataseriesTable(MetaDataObjectBean mdob) throws DatabaseException
    {
        // Maps the bean's table id to a table name and drops it on the bridge's default connector.
        dropDataseriesTable(tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()));
    }

    protected void dropDataseriesTable(String tableName) throws DatabaseException
    {
        dropDataseriesTable(trendDb.getBridge().getBridgeConnector(), tableName);
    }

    public void dropDataseriesTable(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob) throws DatabaseException
    {
        dropDataseriesTable(connector, tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()));
    }

    protected void dropDataseriesTable(DatabaseConnectionAdapter connector, String tableName) throws DatabaseException
    {
        // The existence check comes first, so dropping a table that is not there does nothing and
        // throws nothing.
        if (trendDb.doesTableExist(connector, tableName))
        {
            try
            {
                String stmtDrop = "DROP TABLE " + tableName;
                trendDb.bridge.executeUpdate(connector, stmtDrop);
            }
            catch (SQLException e)
            {
                // When the connection was re-established the whole drop is retried, including a
                // fresh existence check; retries continue for as long as the reconnect call keeps
                // returning true.
                if (trendDb.reestablishConnectionIfNeeded(connector, e))
                {
                    dropDataseriesTable(connector, tableName);
                    return;
                }
                if (trace.on) trace.error("Encountered SQLException while dropping table " + tableName + ". ", e);
                throw trendDb.getDatabaseException(e);
            }
        }
    }

    public CardinalityCalculator getDataSeriesCardinalityCalculator()
    {
        return trendDb.getCardinalityCalculator();
    }

    /**
     * Maps a TID to a data-series table id through the cardinality calculator; if that fails the
     * error is logged and "0" is returned, so callers never see the exception and the trend is
     * routed to table id "0".
     */
    public String getDataSeriesTableId(int tid)
    {
        try
        {
            return trendDb.getCardinalityCalculator().calculateCardinalityValue(new TidImpl(tid));
        }
        catch (CardinalityGenerationException e)
        {
            trace.error("Failed to determine a destination table for trend ID=" + tid + ". Using 0");
            return "0";
        }
    }

    public void createDataSeriesTable(String tableId) throws DatabaseException
    {
        // Uses the bridge's default connector.
        createDataSeriesTable(trendDb.getBridge().getBridgeConnector(), tableId);
    }

    public void createDataSeriesTable(DatabaseConnectionAdapter connector, String tableId) throws DatabaseException
    {
        try
        {
            // Passes the raw table id, not a mapped name; createTable receives the id together
            // with the table definition.
            trendDb.createTable(connector, dataSeriesTD, tableId);
        }
        catch (SQLException e)
        {
            // Retries creation on the same connector after a successful reconnect.
            if (trendDb.reestablishConnectionIfNeeded(connector, e))
            {
                createDataSeriesTable(connector, tableId);
                return;
            }

            throw trendDb.getDatabaseException(e);
        }
    }

    public boolean needNewTable(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob)
    {
        return needNewTable(connector, mdob.getDataSeriesTable());
    }

    public boolean needNewTable(DatabaseConnectionAdapter connector, String tableId)
    {
        // The id is mapped to a physical name before the existence check, matching how the drop
        // methods name the table.
        String tableName = tableNameMapper.getDataSeriesTableName(tableId);
        try
        {
            return !trendDb.doesTableExist(connector, tableName);
        }
        catch (DatabaseException e)
        {
            // A failed existence check is treated as a missing table
            return true;
        }
    }

    /**
     * Loads the trend records for one TID from the table the mapper picks for that TID, using the
     * bridge's default statement path. Only the first row the query returns is decoded; a TID with
     * no rows yields a DatabaseException.
     */
    public List<CoreTrendRecord> selectTrendRecord(int tid) throws DatabaseException
    {
        PreparedStatement ps = null;

        try
        {
            try
            {
                ps = trendDb.bridge.getPreparedStatement(MessageFormat.format("SELECT AGGREGATION_BUFFER,TID,AGGREGATION_ORDINAL,LAST_SEQUENCE_NUMBER, START_TIME_GMT, END_TIME_GMT FROM {0} WHERE TID = ?", tableNameMapper.getDataSeriesTableName(tid)));
                ps.setInt(1, tid);
                trendDb.bridge.executeQuery(ps);
                ResultSet rs = ps.getResultSet();
                if ( !rs.next() )
                {
                    throw new DatabaseException("Trend record with tid " + tid + " does not exist");
                }

                // Column 1 is the aggregation buffer, read fully into memory before the codec sees
                // it.
                byte [] trendBytes = IOUtils.toByteArray(rs.getBinaryStream(1));

                final int lastSequenceNumber = rs.getInt(4);
                final long startTimeGmt = rs.getLong(5);

                // The codec needs the stored start time and last sequence number next to the bytes
                // to rebuild the records.
                AggregationBufferCodec dataSeriesCodec = codecFactory.createAggregationCodec(trendBytes, startTimeGmt, lastSequenceNumber);
                List<CoreTrendRecord> dbRecords = dataSeriesCodec.getTrendRecords();
                return dbRecords;
            }
            finally
            {
                // The statement is released before the outer catch runs, so any retry starts with
                // a new statement.
                trendDb.bridge.finishPreparedStatement(ps);
            }
        }
        catch (SQLException e)
        {
            // The retry goes through the connector-less overload and recurses with the same TID.
            if (trendDb.reestablishConnectionIfNeeded(e))
            {
                return selectTrendRecord(tid);
            }

            if (trace.general) trace.error("SQLException: ",e);

            throw trendDb.getDatabaseException(e);
        }
        catch(IOException | CJException e)
        {
            // IO and codec failures are wrapped with their cause kept.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Finds the smallest ordinal above 0 for the TID (0 when none), then fetches exactly that
     * ordinal; an empty result gives an empty AggregationBean rather than null.
     */
    public AggregationBean selectFirstRawAggregationRecords(@NotNull DatabaseConnectionAdapter connector,
                                                            MetaDataObjectBean mdo)
        throws DatabaseException, SQLException
    {
        int startingAggregationId = selectFirstAggregationOrdinal(connector, mdo);

        List<AggregationBean> abList = selectAggregationRecords(connector, mdo, startingAggregationId,
                1, true);

        return (abList.size() != 0) ? abList.get(0) : new AggregationBean();
    }

    /**
     * Asks for the largest ordinal at or below Integer.MAX_VALUE - 1; if the trend has no rows the
     * lookup returns Integer.MAX_VALUE itself, the equality query then finds nothing, and an empty
     * AggregationBean is returned.
     */
    public AggregationBean selectLastRawAggregationRecords(@NotNull DatabaseConnectionAdapter connector,
                                                           MetaDataObjectBean mdo)
        throws DatabaseException, SQLException
    {
        int endingAggregationId = selectLastAggregateOrdinal(connector, mdo, Integer.MAX_VALUE);

        List<AggregationBean> abList = selectAggregationRecords(connector, mdo, endingAggregationId,
                1, true);

        return (abList.size() != 0) ? abList.get(0) : new AggregationBean();
    }

    /**
     * Unlike the first/last variants, a missing ordinal yields null here, not an empty bean.
     */
    public AggregationBean selectRawAggregationRecordByAggregationId(@NotNull DatabaseConnectionAdapter connector, MetaDataObjectBean mdo, int aggregationId)
        throws DatabaseException
    {
        List<AggregationBean> oneAggregationList = selectAggregationRecords(connector, mdo, aggregationId, 1, true);

        return (oneAggregationList.size() == 1) ? oneAggregationList.get(0) : null;
    }

    public List<AggregationBean> selectRawAggregationRecords(@NotNull MetaDataObjectBean mdo, int startingAggregationId, int aggregationLimit)
        throws DatabaseException
    {
        // Same range read on the bridge's default connector.
        return selectRawAggregationRecords(trendDb.getBridge().getBridgeConnector(), mdo, startingAggregationId, aggregationLimit);
    }

    public List<AggregationBean> selectRawAggregationRecords(DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdo, int startingAggregationId, int aggregationLimit)
        throws DatabaseException
    {
        // Range mode: up to aggregationLimit rows whose ordinal is at or above
        // startingAggregationId, in ascending ordinal order.
        return selectAggregationRecords(connector, mdo, startingAggregationId, aggregationLimit, false);
    }

    public void selectRawAggregationRecords(DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdo, int startingAggregationId, int aggregationLimit, AggregationVisitorLamdba visitor)
        throws DatabaseException
    {
        // Streams each bean to the visitor instead of collecting a list, so large ranges need not
        // be held in memory.
        selectAggregationRecords(connector, mdo, startingAggregationId, aggregationLimit, false, visitor);
    }


    /**
     * Collects the beans by passing a visitor that appends each one to a local list.
     */
    private List<AggregationBean> selectAggregationRecords(DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdo, int aggregationId, int aggregationLimit, boolean selectSingleAggregation)
        throws DatabaseException
    {
        List<AggregationBean> aggregationList = new ArrayList<AggregationBean>();

        selectAggregationRecords(connector, mdo, aggregationId, aggregationLimit, selectSingleAggregation,
                                 currentAggregationBean -> aggregationList.add(currentAggregationBean));

        return aggregationList;
    }

    /**
     * Core reader behind every aggregation select. In single mode it matches one ordinal exactly;
     * otherwise it reads ordinals from aggregationId upward, stopping after aggregationLimit
     * beans.
     */
    private void selectAggregationRecords(DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdo, int aggregationId, int aggregationLimit, boolean selectSingleAggregation, @NotNull AggregationVisitorLamdba visitor)
        throws DatabaseException
    {
        PreparedStatement pStmt = null;
        int aggregationsRead = 0;

        try
        {
            // The selectSingleAggregation flag chooses between "=" and ">=" on the ordinal column.
            String stmtString = buildSelectRawAggreationQuery(mdo, selectSingleAggregation);

            pStmt = trendDb.bridge.getPreparedStatement(connector, stmtString);

            // Parameter 1 is the TID, bound as a long; parameter 2 is the ordinal bound.
            pStmt.setLong(1, mdo.getTID());
            pStmt.setInt(2, aggregationId);

            JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryPreparedStmt(connector, pStmt);
            try (ResultSet rs = stmtCtx.getResultSet())
            {
                // rs.next() runs before the limit test, so once the limit is hit the cursor
                // advances one extra row that is never read. A limit of 0 or less yields no beans.
                // Example: limit 3 with ordinals 5, 6, 7 and 8 from start 5 gives beans 5, 6 and
                // 7.
                while (rs.next() && (aggregationsRead < aggregationLimit))
                {
                    // Column 1 is the buffer; columns 2 to 6 are TID, ordinal, last sequence
                    // number, start time and end time, passed to the bean in that order.
                    byte[] samplesAggregation = IOUtils.toByteArray(rs.getBinaryStream(1));

                    // A CJException thrown by the visitor stops the loop and is turned into a
                    // DatabaseException below.
                    visitor.visit(new AggregationBean(rs.getInt(2), rs.getInt(3),
                                                      rs.getInt(4), rs.getLong(5),
                                                      rs.getLong(6), samplesAggregation));
                    ++aggregationsRead;
                }
            }
        }
        catch(CJException | IOException e)
        {
            // Only the message is carried into the DatabaseException.
            throw new DatabaseException(e.getMessage());
        }
        catch (SQLException e)
        {
            // This path converts the SQLException directly, with no reconnect attempt.
            throw trendDb.getDatabaseException(e);
        }
        finally
        {
            // Runs after try-with-resources has already closed the result set.
            trendDb.bridge.finishPreparedStatement(connector, pStmt);
        }
    }

    /**
     * Placeholder {0} takes the table name and {1} takes the comparison operator; the TID and
     * ordinal stay as bind parameters.
     */
    private static String selectRawAggregationSql = "SELECT AGGREGATION_BUFFER,TID,AGGREGATION_ORDINAL,LAST_SEQUENCE_NUMBER, START_TIME_GMT, END_TIME_GMT FROM {0} WHERE TID = ? AND AGGREGATION_ORDINAL {1} ? ORDER BY AGGREGATION_ORDINAL";

    private String buildSelectRawAggreationQuery(@NotNull MetaDataObjectBean mdo, boolean selectSingleAggregation)
    {
        String tableName = tableNameMapper.getDataSeriesTableName(mdo.getDataSeriesTable());
        // Example: single mode produces "AGGREGATION_ORDINAL  =  ?", range mode
        // "AGGREGATION_ORDINAL  >=  ?".
        String stmtString = MessageFormat.format(selectRawAggregationSql, tableName, (selectSingleAggregation ? " = " : " >= "));

        return stmtString;
    }

    /**
     * Ordinal 0 is excluded, so the minimum is taken over positive ordinals only.
     */
    private static String selectMinAggregationOrdinalSql = "SELECT MIN(AGGREGATION_ORDINAL) FROM {0} WHERE TID = ? AND AGGREGATION_ORDINAL > 0";
    /**
     * Returns the smallest positive ordinal for the TID, or 0 when there is none. SQLException is
     * passed to the caller unconverted and not retried.
     */
    private int selectFirstAggregationOrdinal(@NotNull DatabaseConnectionAdapter connector, MetaDataObjectBean mdo)
        throws SQLException
    {
        PreparedStatement pStmt = null;

        try
        {
            String stmtStr = MessageFormat.format(selectMinAggregationOrdinalSql, tableNameMapper.getDataSeriesTableName(mdo.getDataSeriesTable()));
            pStmt = trendDb.bridge.getPreparedStatement(connector, stmtStr);

            pStmt.setLong(1, mdo.getTID());

            JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryPreparedStmt(connector, pStmt);
            try (ResultSet rs = stmtCtx.getResultSet())
            {
                if (rs.next())
                {
                    int tmpSeq = rs.getInt(1);
                    // MIN over no rows gives one row holding NULL, which this maps to 0.
                    return rs.wasNull() ? 0 : tmpSeq;
                }
            }

            return 0;
        }
        finally
        {
            trendDb.bridge.finishPreparedStatement(connector, pStmt);
        }
    }

    /**
     * The upper bound is bound as sampleSeqNum - 1, so ordinals equal to sampleSeqNum are
     * excluded.
     */
    private static String selectMaxAggregationOrdinalSql = "SELECT MAX(AGGREGATION_ORDINAL) FROM {0} WHERE TID = ? AND AGGREGATION_ORDINAL <= ?";
    /**
     * Returns the largest ordinal strictly below sampleSeqNum, or sampleSeqNum itself when none
     * exists. Example: ordinals 1, 11 and 21 with sampleSeqNum 15 search up to 14 and return 11;
     * sampleSeqNum 1 searches up to 0, finds nothing and returns 1.
     */
    public int selectLastAggregateOrdinal(DatabaseConnectionAdapter connector, MetaDataObjectBean mdo, int sampleSeqNum)
        throws SQLException
    {
        PreparedStatement pStmt = null;

        try
        {
            String stmtStr = MessageFormat.format(selectMaxAggregationOrdinalSql, tableNameMapper.getDataSeriesTableName(mdo.getDataSeriesTable()));
            pStmt = trendDb.bridge.getPreparedStatement(connector, stmtStr);

            pStmt.setLong(1, mdo.getTID());
            // The subtraction is done in int before widening, so Integer.MIN_VALUE wraps to
            // Integer.MAX_VALUE.
            pStmt.setLong(2, sampleSeqNum-1);

            JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryPreparedStmt(connector, pStmt);
            try (ResultSet rs = stmtCtx.getResultSet())
            {
                if (rs.next())
                {
                    int tmpSeq = rs.getInt(1);
                    return rs.wasNull() ? sampleSeqNum : tmpSeq;
                }
            }

            return sampleSeqNum;
        }
        finally
        {
            trendDb.bridge.finishPreparedStatement(connector, pStmt);
        }
    }

    /**
     * Selects rows whose ordinal-to-last-sequence range covers a given value.
     */
    private static String selectAggregationOrdinalSql = "SELECT AGGREGATION_ORDINAL FROM {0} WHERE TID = ? AND AGGREGATION_ORDINAL <= ? AND LAST_SEQUENCE_NUMBER >= ?";
    /**
     * Returns the ordinal of a row whose range covers sampleSeqNum - 1, or sampleSeqNum when no
     * row does. Example: a row with ordinal 11 and last sequence number 20, queried with 15, tests
     * 14, which lies in 11..20, so 11 is returned. With no ORDER BY only the first returned row is
     * used.
     */
    public int selectStartingAggregateSeqNum(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob, int sampleSeqNum)
        throws SQLException
    {
        PreparedStatement pStmt = null;

        try
        {
            String stmtStr = MessageFormat.format(selectAggregationOrdinalSql, tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()));
            pStmt = trendDb.bridge.getPreparedStatement(connector, stmtStr);

            pStmt.setLong(1, mdob.getTID());
            pStmt.setLong(2, sampleSeqNum - 1);
            pStmt.setLong(3, sampleSeqNum - 1);

            // Reads the result through pStmt.getResultSet() instead of a statement context, as
            // selectTrendRecord does.
            trendDb.bridge.executeQuery(connector, pStmt);
            ResultSet rs = pStmt.getResultSet();

            if (rs.next())
            {
                int tmpSeq = rs.getInt(1);
                return rs.wasNull() ? sampleSeqNum : tmpSeq;
            }

            return sampleSeqNum;
        }
        finally
        {
            trendDb.bridge.finishPreparedStatement(connector, pStmt);
        }

    }


    /**
     * Same coverage test as above, but this one also returns the start time and buffer.
     */
    private static String selectAggregationSql = "SELECT AGGREGATION_ORDINAL,START_TIME_GMT,LAST_SEQUENCE_NUMBER,AGGREGATION_BUFFER FROM {0} WHERE TID = ? AND AGGREGATION_ORDINAL <= ? AND LAST_SEQUENCE_NUMBER >= ?";

    /**
     * Finds the aggregation whose range covers sequenceNumber itself, with no minus one. Returns
     * an empty bean when no row covers it.
     */
    public AggregationBean selectAggregationContainingSequenceNumber(@NotNull DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdob, int sequenceNumber)
            throws DatabaseException
    {
        try
        {
            PreparedStatement pStmt = null;

            try
            {
                String stmtStr = MessageFormat.format(selectAggregationSql, tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()));

                pStmt = trendDb.bridge.getPreparedStatement(connector, stmtStr);

                pStmt.setLong(1, mdob.getTID());
                pStmt.setLong(2, sequenceNumber);
                pStmt.setLong(3, sequenceNumber);

                JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryPreparedStmt(connector, pStmt);
                try (ResultSet rs = stmtCtx.getResultSet())
                {
                    if (rs.next())
                    {
                        byte[] samplesAggregation = IOUtils.toByteArray(rs.getBinaryStream(4));

                        // The bean uses the TID from mdob, and its argument order (ordinal, last
                        // sequence number, start time) differs from the column order. No end time
                        // is read.
                        return new AggregationBean(mdob.getTID(),rs.getInt(1),rs.getInt(3), rs.getLong(2),samplesAggregation);
                    }
                }

                return new AggregationBean();
            }
            finally
            {
                trendDb.bridge.finishPreparedStatement(connector, pStmt);
            }
        }
        catch (IOException e)
        {
            throw new DatabaseException(e.getMessage());
        }
        catch (SQLException e)
        {
            // Retries the whole lookup after a successful reconnect.
            if (trendDb.reestablishConnectionIfNeeded(connector, e))
            {
                return selectAggregationContainingSequenceNumber(connector, mdob, sequenceNumber);
            }

            if (trace.general) trace.error("SQLException: ", e);

            throw trendDb.getDatabaseException( e.getMessage(), e );
        }
    }

	/**
	 * Inserts one aggregation and records timing and sample count in a stats generator.
	 * insertStart is paired with insertComplete on both the success and failure paths, and a
	 * failed insert is still counted with the record's sample count.
	 */
	public int insertTrendData(DatabaseConnectionAdapter connector, AggregationBufferCodec record, MetaDataObjectBean mdob)
	    throws DatabaseException
	{
	    StatsGenerator stats = trendDb.getBufferedStatsFactory().createStatsGenerator();

        int insertRecord;
        int sampleCount;

        try
        {
            stats.insertStart();
            insertRecord = insertRecord(connector, mdob, record, stats);
            // Gives sampleCount a definite value, so a failing getSampleCount below leaves 0 for
            // insertComplete.
            sampleCount = 0;
        }
        catch (Throwable e)
        {
            int sampleCount1 = 0;

            try
            {
                // A failure to read the count is only logged, so the insert failure stays the
                // error that propagates.
                sampleCount1 = record.getSampleCount();
            }
            catch(CJException e1)
            {
                if (trace.verbose)
                {
                    trace.error(e1.getMessage());
                }
            }

            stats.insertComplete(sampleCount1);

            // Java's precise rethrow lets this Throwable pass under the method's throws clause,
            // because the try block can only throw DatabaseException or unchecked throwables.
            throw e;
        }

        try
        {
            sampleCount = record.getSampleCount();
        }
        catch(CJException e)
        {
            if (trace.verbose)
            {
                trace.error(e.getMessage());
            }
        }

        // Reached only after a successful insert.
        stats.insertComplete(sampleCount);

		return insertRecord;
	}

    /**
     * Gets the earliest start time or the latest end time stored for a given trend
     * @param connector Database connector
     * @param mdob database context
     * @param EndingTS true for the latest end time, false for the earliest start time
     * @return Timestamp read for the specified data series buffer, or null if no row was returned
     */
    @Nullable
    public Timestamp getCoreTrendBeginEndTS(DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdob, boolean EndingTS)
            throws DatabaseException, TrendDataAccessException
    {
        String tableName = tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable());
        // The TID is concatenated into the SQL as a literal rather than bound; MAX(END_TIME_GMT)
        // serves the ending case and MIN(START_TIME_GMT) the starting case.
        String sql = "SELECT " + (EndingTS ? "MAX(END_TIME_GMT)" : "MIN(START_TIME_GMT)") +
                " FROM " + tableName +
                " WHERE TID=" + mdob.getTID();
        // The TID and the driver message are appended to this prefix when a DatabaseException is
        // raised.
        String errorMsg = "Unable to extract " +  (EndingTS ? "latest" : "oldest") + " Timestamp  for tid ";

        try
        {
            try (JdbcBridge.JdbcStatementContext stmtCtx = trendDb.getBridge().executeQueryString(connector, sql))
            {
                // MIN/MAX always return one row, so an empty trend reaches this branch with a NULL
                // that getLong reads as 0; wasNull detects it and null is returned.
                if (stmtCtx.getResultSet().next())
                {
                    long tsMillis = stmtCtx.getResultSet().getLong(1);
                    if (stmtCtx.getResultSet().wasNull()) return null;
                    Timestamp ts = new Timestamp(tsMillis);
                    if (trace.detail)
                        trace.info("Retrieved TID: " + mdob.getTID() + " Minimum Start Date: " + ts);
                    return ts;
                }
                else
                {
                    // Reached only if the aggregate query returns no row at all.
                    if (trace.on) trace.info("Unable to retrieve minimum Start Date for TID: " + mdob.getTID());
                    return null;
                }
            }
        }
        catch ( SQLException e)
        {
            // Retries with the same flag after a successful reconnect.
            if (trendDb.reestablishConnectionIfNeeded(connector, e))
            {
                return getCoreTrendBeginEndTS(connector, mdob, EndingTS);
            }
            else
            {
                if (trace.general) trace.error("SQLException: ", e );
                // Only the driver message is kept in the new exception.
                throw new DatabaseException( errorMsg + mdob.getTID() + " " + e.getMessage() );
            }
        }
    }

	/**
	 * Wraps the codec in an aggregation packet, reports the size of the body bytes to the stats
	 * generator, and stores the full packet bytes.
	 */
	private int insertRecord(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob, AggregationBufferCodec seriesAsProtBuf, StatsGenerator stats)
	    throws DatabaseException
	{
		AggregationPacketImpl aggregationPacket = new AggregationPacketImpl(seriesAsProtBuf);

		stats.aggregationInsertSnapshot(aggregationPacket.getAggregationBodyBytes().length);

		// The codec's starting sequence number becomes the row's ordinal and its ending sequence
		// number the LAST_SEQUENCE_NUMBER, which is why the ordinal lookups compare ordinals with
		// sequence numbers.
		return insertRawAggregationRecord(connector, mdob, seriesAsProtBuf.getStartingSequenceNumber(),
		    seriesAsProtBuf.getEndingSequenceNumber(), seriesAsProtBuf.getFirstSampleTime(),
		    seriesAsProtBuf.getLastSampleTime(), aggregationPacket.getAggregationPacket());
	}

	/**
	 * Inserts one row and returns the bridge's executeUpdate result, which insertTrendData passes
	 * up to its caller.
	 */
	public int insertRawAggregationRecord(DatabaseConnectionAdapter connector, MetaDataObjectBean mdob, int startingSequenceNumber, int endingSequenceNumber, long firstSampleTime, long lastSampleTime, byte[] aggregationByteBufferPacket)
	    throws DatabaseException
	{
	    try
        {
            PreparedStatement ps = null;

            try
            {
                String stmtStr = MessageFormat.format("INSERT INTO {0} (TID, AGGREGATION_ORDINAL," +
                		"LAST_SEQUENCE_NUMBER, START_TIME_GMT, END_TIME_GMT," +
                		"AGGREGATION_BUFFER) VALUES (?, ?, ?, ?, ?, ?)", tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()));

                ps = trendDb.bridge.getPreparedStatement(connector, stmtStr);

                ps.setLong(1, mdob.getTID());
                // Parameters 2 to 5 are bound in the same order as the column list in the INSERT
                // text; all four are bound as longs.
                ps.setLong(2, startingSequenceNumber);
                ps.setLong(3, endingSequenceNumber);
                ps.setLong(4, firstSampleTime);
                ps.setLong(5, lastSampleTime);
                // The buffer is stored as given, with no encoding here.
                ps.setBytes(6, aggregationByteBufferPacket);


                return trendDb.bridge.executeUpdate(connector, ps);
            }
            finally
            {
                trendDb.bridge.finishPreparedStatement(connector, ps);
            }
        }
        catch (SQLException e)
        {
            if (trendDb.reestablishConnectionIfNeeded(connector, e))
            {
                // Re-executes the insert with identical arguments after a successful reconnect.
                return insertRawAggregationRecord(connector, mdob, startingSequenceNumber, endingSequenceNumber, firstSampleTime, lastSampleTime, aggregationByteBufferPacket);
            }

            if (trace.general) trace.error("SQLException: ",e);

            throw trendDb.getDatabaseException( e.getMessage(), e );
        }
	}


    /**
     * Callback given each AggregationBean as it is read from the result set. A CJException thrown
     * from visit stops the read and reaches the caller as a DatabaseException.
     */
    public interface AggregationVisitorLamdba
    {
        public void visit(AggregationBean aggregationBean)
            throws CJException;
    }

}
