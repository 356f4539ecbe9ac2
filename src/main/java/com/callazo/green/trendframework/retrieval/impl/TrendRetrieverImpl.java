/*
 * Reads stored trend samples for one data series from a database table whose rows each hold an
 * encoded aggregation buffer, a start time and a last sequence number. getTrendsDataSet is the
 * central path: it picks one of three queries (date range, limited count going forward, or limited
 * count going backward), decodes each returned buffer through a codec, filters the records by
 * sequence range, date and record kind, and marks whether more data lies before or after the
 * result. The bookend methods walk neighbouring buffers one at a time to find the nearest record
 * of a wanted value type. The sequence-number, date and calculated-value entry points and the
 * stream export all delegate to getTrendsDataSet.
 */
package com.callazo.green.trendframework.retrieval.impl;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.SelectContext;
import com.callazo.green.core.database.TrendCriteriaValidator;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.AlwaysAcceptFilterImpl;
import com.callazo.green.trendframework.DateSeqNumFilterImpl;
import com.callazo.green.trendframework.SpecialRecordsFilterImpl;
import com.callazo.green.trendframework.TrendCalcSample;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.cardinality.TableNameByCardinalityMapper;
import com.callazo.green.trendframework.codec.AggregationBufferBinaryFilter;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.codec.AggregationBufferFilterState;
import com.callazo.green.trendframework.codec.AggregationBufferTernaryFilter;
import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValues;
import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValuesMapReduce;
import com.callazo.green.trendframework.retrieval.api.TrendRetriever;
import com.callazo.green.trendframework.statistics.StatsGenerator;
import com.callazo.green.trendframework.statistics.StatsGeneratorFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * TrendRetriever implementation that reads trends from the database
 * @see com.callazo.green.trendframework.retrieval.api.TrendRetriever
 */

public class TrendRetrieverImpl implements TrendRetriever {
	/**
	 * Shared by all instances; the trace.general flag gates every info and error message below.
	 */
	private static final CJTrace trace = new CJTrace(TrendRetrieverImpl.class);
	private final TrendDB trendDB;
	private final DatabaseConnectionAdapter connector;
	/**
	 * Checks record limits and dates before any query is issued; a failed check throws before a
	 * statement is opened.
	 */
	private final TrendCriteriaValidator criteriaValidator = new TrendCriteriaValidator();
	private final StatsGeneratorFactory statCollectorFactory;
	private final JdbcBridge activeBridge;
	private final AggregationCodecFactory codecFactory;
	/**
	 * Passed to every codec decode in getTrendsDataSet; the two-argument constructor sets it to
	 * TRUE.
	 */
	private final Boolean ascendingSamplesOnly;
	private final TableNameByCardinalityMapper tableNameMapper;

	public TrendRetrieverImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) throws DatabaseException {
		this(connector,trendDB, Boolean.TRUE);
	}

    /**
     * All collaborators except the connector are taken from trendDB once, so later changes to
     * trendDB's factories or bridge are not seen by this instance.
     */
    public TrendRetrieverImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB,Boolean ascendingSamplesOnly) throws DatabaseException {

	    this.trendDB = trendDB;
		this.connector = connector;
		this.statCollectorFactory = trendDB.getBufferedStatsFactory();
		this.activeBridge = trendDB.getBridge();
		this.codecFactory = trendDB.getAggregationCodecFactory();
		this.ascendingSamplesOnly = ascendingSamplesOnly;
		this.tableNameMapper = trendDB.getTableNameMapper();
	}

	
	/**
	 *
	 * {@inheritDoc}
	 *
	 */
	@Override
	public TrendResponseObject getTrendsDataSet(MetaDataObjectBean metadata, Date startDate, Date endDate,
			int limitNumOfRecords, boolean directionFromStart, boolean dataSamplesOnly, int referenceSeqNum)
			throws DatabaseException, CJDataValueException {

		// limitNumOfRecords of 0 means a date-range read; a positive value means a count-limited
		// read from referenceSeqNum, or from a looked-up position when referenceSeqNum is -1.
		if (trace.general)
			trace.info("getTrendsDataSet: tid=[" + metadata.getTID() + "] reading buffered trends");

		criteriaValidator.assertValidRecordLimits(limitNumOfRecords, startDate, endDate);
		criteriaValidator.assertValidDates(startDate, endDate);

		TrendResponseObject trendresponseobj = new TrendResponseObject();
		List coreTrendRecords = new ArrayList();
		SelectContext selectContext = new SelectContext();

		// A fresh stats generator per call; readStart here is paired with readComplete in the
		// outer finally, which runs even when the read fails.
		StatsGenerator stats = statCollectorFactory.createStatsGenerator();
		try {

			stats.readStart();

			try {
				AggregationBufferBinaryFilter specialRecordsFilter;
				AggregationBufferTernaryFilter seqNumberFilter;

				// Accepts every record unless dataSamplesOnly replaces it below.
				specialRecordsFilter = new AlwaysAcceptFilterImpl();

				if (limitNumOfRecords == 0) {
					/*
					 * No record limitation select all records between start and end dates inclusive. While processing
					 * this query be sure to ignore any records dated prior to startDate that could exist in the
					 * first aggregation buffer returned by this select.
					 */
					selectContext = selectUnlimitedTrendData(metadata, startDate, endDate);

					seqNumberFilter = new DateSeqNumFilterImpl(Integer.MIN_VALUE, Integer.MAX_VALUE, startDate, endDate); 
				} else if (directionFromStart) {
					/*
					 * Only select records up to limitNumOfRecords or between start and end dates. Neighboring buffers
					 * that might overlap into the requested date range must be explored. While processing the query we
					 * must ignore records that are out of the date range.
					 */ 
					
					selectContext = selectTrendDataFromStart(metadata, startDate, endDate, limitNumOfRecords, referenceSeqNum);
					// The deprecated Date(int,int,int) constructor builds a date long before any
					// stored record, so on this path records are limited by the sequence range and
					// endDate, not by startDate.
					seqNumberFilter = new DateSeqNumFilterImpl(selectContext.getMinSeqNum(), selectContext.getMaxSeqNum(), new Date(00,00,00), endDate);
				} else {
					/*
					 * Only select records up to limitNumOfRecords or between start and end dates. Must iterate through
					 * buffers that overlap into the requested date range. While processing the query we must ignore
					 * records that are out of the date range.
					 */
					
					selectContext = selectTrendDataFromEnd(metadata, startDate, endDate, limitNumOfRecords, referenceSeqNum);
					seqNumberFilter = new DateSeqNumFilterImpl(selectContext.getMinSeqNum(), selectContext.getMaxSeqNum(), startDate, endDate);
				}

				if (dataSamplesOnly) {
					specialRecordsFilter = new SpecialRecordsFilterImpl();
				}

				ResultSet rs = selectContext.getStmtContext().getResultSet();
				// Columns are read by position and match the SELECT order of every query used
				// here: start time, buffer bytes, last sequence number.
				while (rs.next()) {
					long aggregationStartTime = rs.getLong(1);
					byte[] sampleBuf = rs.getBytes(2);
					int lastSequenceNumber = rs.getInt(3);
					// Records the size of each raw buffer, including buffers later skipped because
					// they fail to decode.
					stats.aggregationReadSnapshot(sampleBuf.length);
					AggregationBufferCodec samplesBuffer;
					try {
						samplesBuffer = trendDB.getAggregationCodecFactory().createAggregationCodec(
								sampleBuf,
								Long.valueOf(aggregationStartTime),
								lastSequenceNumber);
						// Records from all buffers are appended in query order, which is ascending
						// AGGREGATION_ORDINAL for every query here.
						coreTrendRecords.addAll(samplesBuffer.getTrendRecords(specialRecordsFilter, seqNumberFilter, ascendingSamplesOnly));
					} catch (CJException e) {
						// skip buffers that cannot be decoded
						continue;
					}
				}
				// The forward query fetches whole buffers, so it can return more records than
				// asked for; only this direction is trimmed here. With a limit of 10 and 37
				// decoded records, the first 10 are kept.
				if (directionFromStart && limitNumOfRecords > 0 && coreTrendRecords.size() > limitNumOfRecords) {
					coreTrendRecords = coreTrendRecords.subList(0, limitNumOfRecords);
				}
				trendresponseobj.setResultList(coreTrendRecords);
			}
			finally {
				// Runs before the SQLException handler below, so the statement is already closed
				// when a retry starts.
				activeBridge.closeStatement(connector, selectContext.getStmtContext().getStatement());
			}
		} catch (SQLException e) {
			// After a reconnect the whole call is repeated recursively with the same arguments;
			// the outer finally of this call still reports its own readComplete.
			if (trendDB.reestablishConnectionIfNeeded(connector, e)) {
				return getTrendsDataSet(metadata, startDate, endDate, limitNumOfRecords, directionFromStart, dataSamplesOnly, referenceSeqNum);
			}
			if (trace.general) {
				trace.error("SQLException: ", e);
			}
			// Reached only when no reconnect was made; the SQL error is wrapped by trendDB.
			throw trendDB.getDatabaseException(e);
		} finally {
			// The result list is null if the failure came before setResultList, so zero is
			// reported then.
			if (trendresponseobj.getResultList() != null) {
				stats.readComplete(trendresponseobj.getResultList().size());
			} else {
				stats.readComplete(0);
			}
		}

		// Runs only after a successful read, on the list actually stored in the response.
		determineStartEndBookendState(metadata, trendresponseobj, coreTrendRecords);

		if (trace.general) {
			int readCount = trendresponseobj.getResultList() != null ? trendresponseobj.getResultList().size() : 0;
			trace.info("getTrendsDataSet: tid=[" + metadata.getTID() + "] read [" + readCount + "]");
		}

		return trendresponseobj;
	}

	@Override
	public TrendResponseObject getAllTrendDataFromSequenceNumber(MetaDataObjectBean metadata, int startingSequenceNumberInclusive, int endingSequenceNumberInclusive) throws DatabaseException, CJDataValueException {
		// Converts an inclusive range to a count and a reference just before the start. For 10
		// through 19 this passes limit 10 and reference 9, which reaches selectTrendDataFromStart
		// with a non-negative seed.
		return getTrendsDataSet(metadata, null, null, endingSequenceNumberInclusive - startingSequenceNumberInclusive + 1, true, false, startingSequenceNumberInclusive-1);
	}

	@Override
	public TrendResponseObject getAllTrendDataByDate(MetaDataObjectBean metadata, @NotNull Date startingDateInclusive, @NotNull Date endingDateInclusive) throws DatabaseException, CJDataValueException {
		// Limit 0 selects the unlimited date-range query; the last two arguments are ignored on
		// that path.
		return getTrendsDataSet(metadata, startingDateInclusive, endingDateInclusive, 0, true, false, 0);
	}

	@Override
	public TrendResponseObject getSamplesOnlyTrendDataByDate(MetaDataObjectBean metadata, @NotNull Date startingDateInclusive, @NotNull Date endingDateInclusive) throws DatabaseException, CJDataValueException {
		// Same date-range read, but with SpecialRecordsFilterImpl in place of the accept-all
		// filter.
		return getTrendsDataSet(metadata, startingDateInclusive, endingDateInclusive, 0, true, true, 0);
	}

	@Override
	public CoreTrendRecord getTrendsBookend(MetaDataObjectBean metadata,
			int referenceSeqNum, List<Integer> dataTypes,  boolean startBookend) throws DatabaseException {
		if (trace.general)
			trace.info("START getTrendsBookend: tid=[" + metadata.getTID() + "] reading buffered bookends");

		CoreTrendRecord theBookend = null;

		try {
			// The start bookend searches earlier buffers for a record below referenceSeqNum; the
			// end bookend searches later buffers for one above it.
			theBookend = (startBookend) ? getStartingBookend(metadata, referenceSeqNum, dataTypes) : getEndingBookend(metadata, referenceSeqNum, dataTypes);
			if (trace.general)
				trace.info("END getTrendsBookend: tid=[" + metadata.getTID() + "], startBookend=[" + startBookend + "],  theBookend=[" + ((theBookend != null) ? theBookend.toString() : "null") + "]");
		}catch (CJException e) {
			if (trace.general)
				trace.error("CJException", e);
			// Only the message is kept; the CJException cause is not attached.
			throw new DatabaseException(e.getMessage());
		}
		return theBookend;
	}

	@Override
	public CoreTrendRecord getStartBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes)
			throws DatabaseException {
		return getTrendsBookend(metadata, referenceSeqNum, dataTypes, true);
	}

	@Override
	public CoreTrendRecord getEndBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes)
			throws DatabaseException {
		return getTrendsBookend(metadata, referenceSeqNum, dataTypes, false);
	}

	/**
	 * Flags whether the returned records stop short of the stored data. With lastSeqNum 100 and
	 * recordCount 50, the oldest stored record is 51. A first record of 60 sets the first bookend,
	 * and a last record of 95 sets the last bookend. An empty list sets neither.
	 */
	private void determineStartEndBookendState(@NotNull MetaDataObjectBean metadata, @NotNull TrendResponseObject trendResponse, @NotNull List coreTrendRecords) {
		if (!coreTrendRecords.isEmpty()) {
			CoreTrendRecord firstRecord = (CoreTrendRecord)coreTrendRecords.get(0);
			int lastSeqNum = metadata.getLastSequenceNumber();
			int recordCount = metadata.getRecordCount();
			if (firstRecord.getSequenceNumber() > ((lastSeqNum - recordCount) + 1)) {
				trendResponse.setFirstBookend();
			}
			CoreTrendRecord lastRecord = (CoreTrendRecord)coreTrendRecords.get(coreTrendRecords.size() - 1);
			if (lastRecord.getSequenceNumber() < lastSeqNum) { 
				trendResponse.setLastBookend();
			}
		}
	}
	
	/**
	 * Selects every buffer whose time span overlaps [startDate, endDate], so the first and last
	 * buffers may carry records outside the range; DateSeqNumFilterImpl removes them.
	 */
	private static final String selectUnlimitedQuery = "SELECT START_TIME_GMT,AGGREGATION_BUFFER,LAST_SEQUENCE_NUMBER " +
			"FROM {0} WHERE TID = {1} AND END_TIME_GMT >= {2} AND START_TIME_GMT <= {3} ORDER BY AGGREGATION_ORDINAL";
	
	private SelectContext selectUnlimitedTrendData(@NotNull MetaDataObjectBean mdob, @NotNull Date startDate, @NotNull Date endDate) throws SQLException {


		// MessageFormat fills in the table, TID and epoch-millisecond times; the numbers are
		// turned into strings first so that no locale grouping separators appear in the SQL.
		String stmtStr = MessageFormat.format(selectUnlimitedQuery, new Object[] {
				tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable()),
				""+mdob.getTID(),""+startDate.getTime(),""+endDate.getTime()});
		// -1, -1 as the sequence bounds, since the unlimited path builds its own filter from
		// Integer.MIN_VALUE and MAX_VALUE instead.
		return new SelectContext(-1, -1, activeBridge.executeQueryString(connector, stmtStr));
	}

	/**
	 * startingSeqNum of -1 means no reference sequence was given; any other value is used as the
	 * lower bound directly.
	 */
	private SelectContext selectTrendDataFromStart(MetaDataObjectBean metadata, Date startDate, Date endDate, long limitNumOfRecords, int startingSeqNum) throws SQLException {
		/*
		 * Notes: If no start date was specified we can start from the oldest stored sequence number. Otherwise we must
		 * find the sequence number that contains the requested date by querying the database.
		 */

		long endingSeqNum;

		if (startingSeqNum == -1) {
			if (startDate == null) {

				/*
				 * Start from the oldest stored record going forward limitNumOfRecords.
				 */
				startingSeqNum = metadata.getLastSequenceNumber()-metadata.getRecordCount();
				// With lastSeqNum 100, recordCount 50 and limit 10, this starts at 50 and ends at
				// 61.
				endingSeqNum = startingSeqNum + limitNumOfRecords + 1;
			} else {
				/*
				* Note: We want starting sample to be as recent in time as possible.
				*/
				// The lookup starts 1 ms before the date, so a record stamped at the date is
				// included, as in the unlimited query.
				startingSeqNum = selectSeqNum(metadata, new Date(startDate.getTime() - 1), Integer.MAX_VALUE) - 1;
				// The upper bound is widened by 100 rather than 1 because the looked-up position
				// is approximate. The excess is removed by the date filter and the later subList
				// trim.
				endingSeqNum = startingSeqNum + limitNumOfRecords + 100;
			}
		} else {
			endingSeqNum = startingSeqNum + limitNumOfRecords + 1;
		}
		// This lower bound is compared with each buffer's LAST_SEQUENCE_NUMBER, so the buffer
		// holding the start sequence is included even when it begins earlier.
		JdbcBridge.JdbcStatementContext stmtCtx = selectLimitedTrendData(metadata, startingSeqNum, endingSeqNum, endDate, true);
		return new SelectContext(endingSeqNum, startingSeqNum, stmtCtx);
	}
	
	/**
	 * endingSeqNum of -1 means no reference was given; it is then looked up from endDate, falling
	 * back to one past the last stored sequence number.
	 */
	private SelectContext selectTrendDataFromEnd(MetaDataObjectBean metadata, Date startDate, Date endDate, long limitNumOfRecords, long endingSeqNum) throws SQLException {
		/*
		 * Notes: If no end date was specified we can work backwards from the last sequence number. Otherwise we must
		 * find the sequence number that contains the requested date by querying the database.
		 */

		if (endingSeqNum == -1) {
			endingSeqNum = selectSeqNum(metadata, endDate, metadata.getLastSequenceNumber() + 1);
		}
		// For an end of 200 and a limit of 10, the range starts at 189.
		long startingSeqNum = endingSeqNum - limitNumOfRecords - 1;
		JdbcBridge.JdbcStatementContext stmtCtx = selectLimitedTrendData(metadata, startingSeqNum, endingSeqNum, startDate, false);
		return new SelectContext(endingSeqNum, startingSeqNum, stmtCtx);
	}

	
	/**
	 * Buffers whose end time is at or after the search date, oldest first; only the first such row
	 * is examined in selectSeqNum.
	 */
	private static final String selectSeqNumQuery = "SELECT START_TIME_GMT,AGGREGATION_BUFFER,LAST_SEQUENCE_NUMBER FROM {0} " +
			"WHERE TID = {1} AND END_TIME_GMT >= {2} ORDER BY AGGREGATION_ORDINAL ASC";
	
	/**
	 * Returns the sequence number of the first record after date in the earliest buffer that
	 * reaches date. For records at 990 (seq 5), 1000 (seq 6) and 1010 (seq 7), a search for 1000
	 * returns 7 and a search for 999 returns 6. A null date, no row, a null last sequence, an
	 * undecodable buffer or no later record in that buffer all yield defaultValue.
	 */
	private int selectSeqNum(MetaDataObjectBean mdob, Date date, int defaultValue) throws SQLException{
		if (date == null) {
			return defaultValue;
		}
		String tableName = tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable());
		// Initialised to an empty context so that the finally block has a statement holder even if
		// the query throws.
		JdbcBridge.JdbcStatementContext stmtCtx = new JdbcBridge.JdbcStatementContext();

        try
        {
            String stmtStr =  MessageFormat.format(selectSeqNumQuery,  new Object[] {
                tableName,""+mdob.getTID(),""+date.getTime()});
            stmtCtx = activeBridge.executeQueryString(connector, stmtStr);

            try (ResultSet rs = stmtCtx.getResultSet()) {
                if (rs.next()) {
					long aggregationStartTime = rs.getLong(1);
					byte[] sampleBuf = rs.getBytes(2);
					int lastSequenceNumber = rs.getInt(3);
					// wasNull reports on the most recent getter, the last-sequence column.
					if (rs.wasNull()) {
						// no sequence number stored for this buffer
						return defaultValue;
					}

                    AggregationBufferCodec dataSeriesCodec;
                    try {
                        dataSeriesCodec = trendDB.getAggregationCodecFactory().createAggregationCodec(sampleBuf, Long.valueOf(aggregationStartTime), lastSequenceNumber);

						for (CoreTrendRecord record : dataSeriesCodec.getTrendRecords()) {
							long recordTimeStamp = record.getTimestamp().getTime();
							long searchTime = date.getTime();
							if (recordTimeStamp > searchTime) {
								return record.getSequenceNumber();
							} else if (recordTimeStamp == searchTime) {
								// we found it exactly
								return record.getSequenceNumber() + 1; // return the next record instead
							}
						}
                    } catch (CJException e) {
						return defaultValue;
                    }
                }
            }
        }
        finally
        {
            // Closes the statement on every exit, including the early returns inside the loop.
            activeBridge.closeStatement(connector, stmtCtx.getStatement());
        }
		return defaultValue;
	}
	
	private CoreTrendRecord getEndingBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes) throws CJException {

		AggregationBufferTernaryFilter seqNumberFilter;


        StatsGenerator stats;
        int workingReferenceSeqNum = referenceSeqNum;

		if (trace.general)
			trace.info("getEndingBookend: tid=[" + metadata.getTID() + "] referenceNumber=[" + referenceSeqNum + "] reading buffered bookends");
        
        // The filter keeps its state between calls. After the first record above referenceSeqNum
        // whose value type is in dataTypes, it returns DONE for that record and every later one,
        // across buffers as well.
        seqNumberFilter =  new AggregationBufferTernaryFilter() {
            private AggregationBufferFilterState currentState = AggregationBufferFilterState.WAITING;
            private List<Integer> acceptableDataTypes = dataTypes;

            @Override
            public AggregationBufferFilterState accept(CoreTrendRecord record) {

                if (record.getSequenceNumber() > referenceSeqNum) {
                    for (Integer acceptableDataType : acceptableDataTypes) {
                        if (record.getValueType() == acceptableDataType) {
                            currentState = AggregationBufferFilterState.DONE;
                        }
                    }
                }
                return currentState;
            }
        };

		AggregationBufferBinaryFilter specialRecordsFilter = new AlwaysAcceptFilterImpl();

        AggregationBean nextAggregation;
        CoreTrendRecord bookendRecord = null;
        // Each pass loads the buffer containing the sequence just after the current position, then
        // advances the position to that buffer's last sequence number; a returned last sequence of
        // -1 ends the loop with no bookend.
        while (workingReferenceSeqNum != -1) {
            stats = statCollectorFactory.createStatsGenerator();
            stats.readStart();
			nextAggregation = trendDB.getDataseriesSqlHelper().selectAggregationContainingSequenceNumber(connector, metadata, workingReferenceSeqNum+1);
            workingReferenceSeqNum = nextAggregation.getLastSequenceNumber();
			stats.aggregationReadSnapshot(nextAggregation.getSamplesAggregation().length);
			// The record count given to the stats is the buffer's last sequence number minus its
			// ordinal, not the number of records decoded.
			stats.readComplete(nextAggregation.getLastSequenceNumber() - nextAggregation.getAggregationOrdinal());

            if (workingReferenceSeqNum == -1) {
                continue;
            }

            AggregationBufferCodec samplesBuffer = codecFactory.createAggregationCodec(nextAggregation.getSamplesAggregation(),nextAggregation.getStartTimeGmt(), nextAggregation.getLastSequenceNumber());
            List<CoreTrendRecord> singleRecord = samplesBuffer.getTrendRecords(specialRecordsFilter, seqNumberFilter, true);


            // The first record the filter let through is the nearest later record of a wanted
            // type; the loop stops as soon as one is found.
            if (singleRecord.size() > 0 && singleRecord.get(0) != null) {
                bookendRecord = singleRecord.get(0);
                break;
            }

        }
        return bookendRecord;
	}



	/**
	 * Walks backward one buffer at a time. Each pass loads the buffer containing the sequence just
	 * before the current position, and that buffer's ordinal becomes the next position. An ordinal
	 * of -1 stops the search with null.
	 */
	private CoreTrendRecord getStartingBookend(MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes)
			throws CJException {
		CoreTrendRecord bookendRecord = null;
		StatsGenerator stats;
        int workingReferenceSeqNum = referenceSeqNum;

		if (trace.general)
         	trace.info("START getStartingBookend: tid=[" + metadata.getTID() + "] referenceNumber=[" + referenceSeqNum + "] reading buffered bookends");

		while (workingReferenceSeqNum != -1) {
			stats = statCollectorFactory.createStatsGenerator();
			stats.readStart();
			AggregationBean previousAggregation =
				trendDB.getDataseriesSqlHelper().selectAggregationContainingSequenceNumber(connector, metadata,
						workingReferenceSeqNum - 1);

			stats.aggregationReadSnapshot(previousAggregation.getSamplesAggregation().length);
			stats.readComplete(previousAggregation.getLastSequenceNumber()- previousAggregation.getAggregationOrdinal());
			workingReferenceSeqNum = previousAggregation.getAggregationOrdinal();

			if (workingReferenceSeqNum != -1) {
				List<CoreTrendRecord> coreTrendRecords;
				AggregationBufferCodec samplesBuffer = codecFactory.createAggregationCodec(previousAggregation.getSamplesAggregation(), previousAggregation.getStartTimeGmt(), previousAggregation.getLastSequenceNumber());
				coreTrendRecords = samplesBuffer.getTrendRecords(new AlwaysAcceptFilterImpl());
				// Scans the decoded records from newest to oldest, so the first match is the
				// latest record before referenceSeqNum with a value type in dataTypes. Setting the
				// position to -1 also ends the outer loop.
				for (int i = coreTrendRecords.size(); i > 0 && bookendRecord == null; i--) {
					CoreTrendRecord record = coreTrendRecords.get(i-1);
					if (record.getSequenceNumber() < referenceSeqNum) {
						for (Integer acceptableDataType : dataTypes) {
							if (record.getValueType() == acceptableDataType.intValue()) {
								bookendRecord = record;
								workingReferenceSeqNum = -1;
								break;
							}
						}	
					}
				}
			}
		}
		return bookendRecord;
	}


	/**
	 * aggregationId is used as the lower bound on LAST_SEQUENCE_NUMBER and maxSeqNum as the upper
	 * bound on AGGREGATION_ORDINAL. The date and direction arguments do not change the SQL built
	 * here.
	 */
	private JdbcBridge.JdbcStatementContext selectLimitedTrendData(MetaDataObjectBean mdob,  long aggregationId, long maxSeqNum, Date date, boolean directionFromStart) throws SQLException {
		return selectLimitedTrendDataAscending(mdob,aggregationId, maxSeqNum, date, directionFromStart);
	}

	private JdbcBridge.JdbcStatementContext selectLimitedTrendDataAscending(MetaDataObjectBean mdob,  long aggregationId, long maxSeqNum, Date date, boolean directionFromStart) throws SQLException {

		StringBuffer buf = buildSelectLimitedQuery(mdob,aggregationId, maxSeqNum, date, directionFromStart);
		// Ascending order is needed so that getTrendsDataSet appends records oldest first, which
		// both the subList trim and the bookend check depend on.
		buf.append(" ORDER BY AGGREGATION_ORDINAL ASC");
		return activeBridge.executeQueryString(connector,buf.toString());
	}


	private StringBuffer buildSelectLimitedQuery(MetaDataObjectBean mdob,  long aggregationId, long maxSeqNum, Date date, boolean directionFromStart) {

		String tableName = tableNameMapper.getDataSeriesTableName(mdob.getDataSeriesTable());
		StringBuffer buf = new StringBuffer(250);
			

		buf.append(" SELECT ")
		.append("START_TIME_GMT").append(",").append("AGGREGATION_BUFFER");
		buf.append(",").append("LAST_SEQUENCE_NUMBER");
		buf.append(" FROM ").append(tableName);
		buf.append(" WHERE TID = ").append(mdob.getTID()).append(" AND ");
		buf.append("LAST_SEQUENCE_NUMBER >= ").append(aggregationId);
		// A maxSeqNum of 0 or less leaves the range open at the top.
		if(maxSeqNum > 0){
			buf.append(" AND ");
			buf.append("AGGREGATION_ORDINAL <= ").append(maxSeqNum);
		}

		return buf;
	}

	@Override
	public TrendCalculationRetrievalContainer selectCalculatedTrendData(MetaDataObjectBean metadata, Date startDate, Date endDate, TrendCalculationType[] calcs) throws DatabaseException {
		try {
			// Reads samples only, over the date range with no record limit, then reduces them in
			// one pass to count, min, max and total.
			TrendResponseObject trs = getTrendsDataSet(metadata, startDate, endDate, 0, true, true, 0);

			TrendMinMaxTotalCalcValuesMapReduce mapReducer = new TrendMinMaxTotalCalcValuesMapReduce(trs.getResultList());

			TrendMinMaxTotalCalcValues calcValues = mapReducer.mapReduce();

			// build up the results based on what's requested
			Object[] results = new Object[calcs.length];

			for (int i = 0; i < calcs.length; i++) {
				TrendCalculationType type = calcs[i];

				if (type == TrendCalculationType.CALC_COUNT) {
					results[i] = calcValues.getSampleCount();
				} else if (type == TrendCalculationType.CALC_MINIMUM) {
					results[i] = new TrendCalcSample(calcValues.getMinimum(), calcValues.getMinDate());
				} else if (type == TrendCalculationType.CALC_MAXIMUM) {
					results[i] = new TrendCalcSample(calcValues.getMaximum(), calcValues.getMaxDate());
				} else if (type == TrendCalculationType.CALC_TOTAL) {
					results[i] = calcValues.getTotal();
				} else if (type == TrendCalculationType.CALC_AVERAGE) {
					results[i] = calcValues.computeAverage();
				}
			}
			// The full calculated values are returned alongside the requested subset.
			return new TrendCalculationRetrievalContainer(results, calcValues);
		}
		catch (CJDataValueException e) {
			throw new DatabaseException(e.getMessage(),e);
		}

	}

	@Override
	public void toProxyStream(ObjectOutputStream oos, int TID, int firstSeqNum, int lastSeqNum) throws IOException {
		try
		{

			// Each chunk reads up to 1000 records. For firstSeqNum 1 and lastSeqNum 2500, the
			// chunks start at 1, 1001 and 2001, with limits 1000, 1000 and 500.
			int seqSetSize = 1000;

			// The metadata is looked up once by TID and reused for every chunk.
			MetaDataObjectBean mdob = trendDB.getDbActionFactory().createTrendDatasourcesRetriever().findMetaData(TID);

			for (int seqNum = firstSeqNum; seqNum <= lastSeqNum; seqNum+=seqSetSize) {

				// This reads up to 1000 records per chunk, starting after seqNum - 1. The last chunk
				// is shortened so that it stops at lastSeqNum.
				TrendResponseObject tro = getTrendsDataSet(mdob, null, null, Math.min(seqSetSize, lastSeqNum - seqNum + 1), true, false, seqNum - 1);

				for (CoreTrendRecord record : tro.getResultList() ){

					// Records are written to the stream in the order getTrendsDataSet returns
					// them, chunk after chunk.
					record.toProxyStream(oos);

				}
			}
			
		} catch (DatabaseException | CJDataValueException e) {
			if (trace.general) {
				trace.error("Exception writing trends to clipping: ", e);
			}
			// Checked read errors become an unchecked CJRuntimeException carrying only the
			// message; IOException from the stream passes through unchanged.
			throw new CJRuntimeException(e.getMessage());
		}
	}
}
