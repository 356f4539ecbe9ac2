/*
 * Runs a detailed integrity check over trend data sources and reports every finding as a text
 * message through an observer. For each metadata record it takes a reader connection for the
 * source path, re-reads the record by TID, confirms that its dataseries table exists, and then
 * loads all aggregation rows, decoding each row's byte buffer with a codec built from the database
 * settings. The summed sample counts and the row list feed checks of the metadata record count and
 * time range, the ordinal chain between rows, and per-row buffer checks of times, sample counts,
 * sequence numbers and values. One TrendIntegrityCheckResult is reused for every message, so an
 * observer must read the last message at the moment it is notified. Error lines start with
 * "=====>" and Ok lines start with spaces, and the reportErrorsOnly flag drops the Ok lines.
 */
package com.callazo.green.trendframework.integrity;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactoryImpl;
import com.callazo.green.trendframework.aggregator.AggregationInvalidHeaderMarkerException;
import com.callazo.green.trendframework.aggregator.AggregationUndecodableByteBodyException;
import com.callazo.green.trendframework.aggregator.AggregationUnsupportedCodecIdException;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionSemaphoreImpl;
import com.callazo.green.trendframework.connectionpool.TrendDbPooledConnectionAdapterImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performs the most extensive trend database integrity checks available.
 */
@SuppressWarnings("resource")
public class TrendPrecisionIntegrityCheckerImpl extends TrendIntegrityCheckerImpl
{
    /**
     * When true, every Ok message is skipped and only lines beginning with "=====>" reach the
     * observer.
     */
    private final boolean reportErrorsOnly;
    /**
     * Passed to each TrendDbPooledConnectionAdapterImpl created in checkIntegrity.
     */
    private final String systemName;
    /**
     * Kept here as well as passed to the superclass; it supplies the connection semaphores, SQL
     * helpers, DBInfo codec settings and table name mapper used below.
     */
    private final TrendDB trendDB;
    /**
     * When true, each source stops after the dataseries table existence check, so no aggregation
     * rows are read.
     */
    private final boolean dataseriesTableCheckOnly;


    /**
     * Stores the options only; no connection is taken until checkIntegrity runs.
     */
    public TrendPrecisionIntegrityCheckerImpl(TrendDB trendDb, boolean errorReportingOnly, boolean dataseriesTableCheckOnly, String systemName)
    {
        super(trendDb);
        this.trendDB = trendDb;
        this.reportErrorsOnly = errorReportingOnly;
        this.dataseriesTableCheckOnly = dataseriesTableCheckOnly;
        this.systemName = systemName;
    }

    /**
     * Checks each given source in list order and reports through observer.notifyObservers. A
     * source whose table is missing is skipped and the next one is checked, but an
     * InterruptedException or SQLException ends the whole run as a CJException. An empty list
     * produces only the starting message.
     */
    @Override
    public TrendIntegrityCheckResult checkIntegrity(List<MetaDataObjectBean> mdos, TrendIntegrityChecker.TrendIntegrityCheckerObserver observer) throws CJException
    {
        //initialize return value
        TrendIntegrityCheckResult result = new TrendIntegrityCheckResult();
        // The count here is the size of the list passed in, taken before any source is looked at.
        result.setLastMessage("Starting detailed integrity check of ["+mdos.size()+"] trend sources.");
        observer.notifyObservers(result);

        //iterate thru all given datasources
        for (MetaDataObjectBean mdob:mdos)
        {
            // A semaphore is created for each source path, and its reader semaphore guards the
            // connection. The try-with-resources closes the connection at the end of every
            // iteration, including the continue statements below.
            PooledConnectionSemaphoreImpl pooledConnectionSemaphore = trendDB.getPooledConnectionSemaphoreManager().createConnectionSemaphore(mdob.getTrendLogSourcePath());
            try (TrendDbPooledConnectionAdapterImpl connection = new TrendDbPooledConnectionAdapterImpl(pooledConnectionSemaphore.findReaderSemaphore(), systemName))
            {
                // Must succeed before any SQL runs on this connection; its exceptions reach the
                // catch at the end of the loop.
                connection.acquireConnection();//can throw

                //ensure that we have the latest datasources record information.
                MetaDataObjectBean freshMdob = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connection).findMetaData(mdob.getTID());//can throw

                // From here on only freshMdob is used, so counts and times are compared with the
                // record as it is stored now rather than with the bean passed in.
                result.setLastMessage("   Starting integrity check of TID=["+freshMdob.getTID()+"], SourcePath=["+freshMdob.getTrendLogSourcePath()+"]");
                observer.notifyObservers(result);

                //verify that dataseries table exists
                TrendIntegrityChecker.MISMATCH_TYPE missingDsTable = checkDatasourcesHasDataseriesTable(connection, observer, result, freshMdob);
                // A missing table has already been reported by the helper; skipping avoids reading
                // aggregations from a table that is not there.
                if (missingDsTable != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                {
                    continue;//!!!!!!!!!! do next datasources as this one failed !!!!!!!!!!
                }

                // In this mode the table check above is the last step run for each source.
                if (dataseriesTableCheckOnly)
                    continue;//!!!!!!!!!! only the dataseries table check was requested !!!!!!!!!!

                //since we got this far, both the datasources record and its dataseries table seem okay.

                //check that aggregation table has record_count adding up to that of the datasource
                //check that aggregation sequence is monotonic ascending by one
                //check that aggregation table first and last times are same as datasource table first and last times

                List<AggregationBean> aggregationList = new ArrayList<>();
                // An AtomicInteger is used because the row callback below is a lambda and cannot
                // add to a plain local int.
                AtomicInteger totalRecordCountFromAggregations = new AtomicInteger(0);

                //check the aggregation table
                trendDB.getDataseriesSqlHelper().selectRawAggregationRecords(connection, freshMdob, Integer.MIN_VALUE, Integer.MAX_VALUE, aggBean ->
                {
                    // Codec settings are read from DBInfo for every aggregation row. A decode
                    // failure here adds no samples to the total; the aggregation is still kept so
                    // the per-aggregation loop below reports the same codec exception.
                    DBInfo trendDbInfo = trendDB.getDbInfo();
                    // A new factory is built for each row from the current codec buffer size and
                    // codec id in DBInfo.
                    AggregationCodecFactoryImpl aggregationCodecFactory = new AggregationCodecFactoryImpl(trendDbInfo.getCodecBufferSize(), trendDbInfo.getCodecId());
                    try
                    {
                        // Throws one of the three exceptions below when the row cannot be decoded;
                        // in that case its samples are left out of the total.
                        AggregationBufferCodec codec = aggregationCodecFactory.createAggregationCodec(aggBean);//can throw
                        totalRecordCountFromAggregations.getAndAdd(codec.getSampleCount());
                    }
                    catch (AggregationUnsupportedCodecIdException e)
                    {
                        //reported in the per-aggregation loop
                    }
                    catch (AggregationInvalidHeaderMarkerException e)
                    {
                        //reported in the per-aggregation loop
                    }
                    catch (AggregationUndecodableByteBodyException e)
                    {
                        //reported in the per-aggregation loop
                    }
                    // Added after the try, so rows that fail to decode still reach the ordinal and
                    // buffer loops, where the decode error is reported. The list keeps the order
                    // in which the helper returns rows, and its first and last entries are used
                    // for the time range check.
                    aggregationList.add(aggBean);
                });

                // Rows that failed to decode add nothing, so the sum can fall below the metadata
                // record count even when every row exists.
                checkMetadataCountsAndSequenceMatchAggregations(observer, result, freshMdob, totalRecordCountFromAggregations.get());
                // The expected start sequence is derived as last minus count plus one: a last
                // sequence of 99 with 100 records gives 0.
                checkMetadataTimesMatchAggregationTimes(observer, result, freshMdob, aggregationList, freshMdob.getLastSequenceNumber(), freshMdob.getLastSequenceNumber()-freshMdob.getRecordCount()+1);

                //=====================================================================================
                //check that aggregation ordinal sequence ascends by 1
                int startSequenceNumber = aggregationList.isEmpty() ? 0 : aggregationList.get(0).getAggregationOrdinal()-1;
                // Starting one below the first row's ordinal lets the first row always pass; an
                // empty list skips the loop.
                int previousSeqNum = startSequenceNumber;
                for (AggregationBean aggregationBean:aggregationList)
                {
                    TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                    {
                        // Each row's ordinal must be one past the previous row's last sequence
                        // number. A row with ordinal 10 and last sequence 19 requires the next
                        // row's ordinal to be 20, and 21 is reported.
                        if (aggregationBean.getAggregationOrdinal() != previousSeqNum+1)
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_SEQUENCE_NUMBER_MISMATCH;
                    }

                    if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                    {
                        result.setLastMessage("=====>Aggregation ordinal sequence error for TID ["+freshMdob.getTID()+"]. Expected ordinal: ["+(previousSeqNum+1)+"] Actual: ["+aggregationBean.getAggregationOrdinal()+"]: " + mismatchType.name());
                        observer.notifyObservers(result);
                    }
                    else
                    {
                        if (!reportErrorsOnly)
                        {
                            result.setLastMessage("      Aggregation ordinal sequence check Ok for TID ["+freshMdob.getTID()+"]. Expected ordinal: ["+(previousSeqNum+1)+"] Actual: ["+aggregationBean.getAggregationOrdinal()+"]: " + mismatchType.name());
                            observer.notifyObservers(result);
                        }
                    }

                    //setup for next iteration
                    previousSeqNum = aggregationBean.getLastSequenceNumber();
                }

                //=======================================================================================
                for (AggregationBean aggregationBean:aggregationList)
                {
                    //check the byte buffer range times are same as the start and end times in the aggregation record.
                    TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

                    // The codec is rebuilt here rather than reusing the one from the row callback,
                    // so each row is decoded a second time.
                    DBInfo trendDbInfo = trendDB.getDbInfo();
                    AggregationCodecFactoryImpl aggregationCodecFactory = new AggregationCodecFactoryImpl(trendDbInfo.getCodecBufferSize(), trendDbInfo.getCodecId());

                    // Any of the three decode exceptions skips all remaining checks for this row
                    // and is reported once after the catch blocks.
                    try
                    {
                        //verify the byte buffer
                        AggregationBufferCodec codec = aggregationCodecFactory.createAggregationCodec(aggregationBean);
                        // A true result from the inherited isTimeDiffIgnoreMillis counts as a
                        // mismatch. Because of the else-if, a row with both a bad start and a bad
                        // end reports only AGGREGATION_STARTING_TIME.
                        if (isTimeDiffIgnoreMillis(codec.getFirstSampleTime(), aggregationBean.getStartTimeGmt()))
                        {
                            //check for start time correct
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_STARTING_TIME;
                        }
                        else if (isTimeDiffIgnoreMillis(codec.getLastSampleTime(), aggregationBean.getEndTimeGmt()))
                        {
                            //check for end time correct
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_ENDING_TIME;
                        }


                        if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                        {
                            result.setLastMessage("=====>Sequence time range byte buffer error for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                            observer.notifyObservers(result);
                        }
                        else
                        {
                            if (!reportErrorsOnly)
                            {
                                result.setLastMessage("      Sequence time range byte buffer Ok for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                                observer.notifyObservers(result);
                            }
                        }

                        //=====================================================================================================================
                        //check that number of samples in buffer = to number of samples indicated by the start and end ordinals in the aggregation record
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                        int samplesInBuffer = codec.getSampleCount();
                        // The ordinal and the last sequence number bound the range the row claims:
                        // ordinal 10 and last 19 give 10 samples.
                        int totalSampleCountInBufferFromAggregation = aggregationBean.getLastSequenceNumber()-aggregationBean.getAggregationOrdinal()+1;
                        // Only a buffer holding more samples than that range is flagged. A range
                        // of 10 with 12 samples gives BYTEBUFFER_BAD_RECORD_COUNT, while 8 samples
                        // passes.
                        if (totalSampleCountInBufferFromAggregation < samplesInBuffer) //can be more if there are duplicates/errors
                        {
                            //there is a mismatch
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_BAD_RECORD_COUNT;
                        }

                        if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                        {
                            result.setLastMessage("=====>Sample count in byte buffer does not match aggregation record for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                            observer.notifyObservers(result);
                        }
                        else
                        {
                            if (!reportErrorsOnly)
                            {
                                result.setLastMessage("      Sample count in byte buffer Ok for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                                observer.notifyObservers(result);
                            }
                        }

                        //=====================================================================================================================
                        //check that number of samples in core trend record collection = number of samples in buffer, reported by the codec, and that codec.getTrendRecordsForCheck() works
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

                        // Filled by the callback with one raw value per sample the codec emits, in
                        // the order they are emitted.
                        List<Object> rawList = new ArrayList<>();
                        List<CoreTrendRecord> list = codec.getTrendRecordsForCheck((rawVal, rawType, timestamp)->rawList.add(rawVal));
                        // Three counts must agree: the samples reported by the codec, the records
                        // returned, and the raw values passed to the callback. A difference in any
                        // one sets BYTEBUFFER_BAD_TRENDRECORD_COUNT.
                        if ((list.size() != samplesInBuffer) ||
                            (list.size() != rawList.size()))
                        {
                            //there is a mismatch
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_BAD_TRENDRECORD_COUNT;
                        }

                        if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                        {
                            result.setLastMessage("=====>Sample count in byte buffer does not match CoreTrendRecord count for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                            observer.notifyObservers(result);
                        }
                        else
                        {
                            if (!reportErrorsOnly)
                            {
                                result.setLastMessage("      Sample count in byte buffer matches CoreTrendRecord count Ok for TID ["+freshMdob.getTID()+"]: " + mismatchType.name());
                                observer.notifyObservers(result);
                            }
                        }

                        // This duplicate and timestamp order check runs only when
                        // CJProduct.isDeveloper() is true; otherwise it is skipped.
                        if (CJProduct.isDeveloper())
                        {
                            //=====================================================================================================================
                            //check for duplicate sequential samples in CoreTrendRecord list.  Also ensure that there are no decreasing timestamps.
                            //This operation uses the CoreTrendRecord equals() override.
                            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                            // The returned value is overwritten by the next step, so this check
                            // affects only the messages it sends.
                            mismatchType = checkForSampleDuplicatesAndDescendingTimestamps(observer, result, freshMdob, mismatchType, aggregationBean, list);

                        }

                        //=====================================================================================================================
                        //look for gaps in the sequence_number column and throw out a warning if found. NOTE that a gap is not necessarily an error
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                        // Gap findings are sent as warnings; like the other returns here, the
                        // value is reset before the next check.
                        mismatchType = checkForSequenceNumberGaps(observer, result, freshMdob, mismatchType, aggregationBean, list);

                        //=====================================================================================================================
                        //look for descending sequence numbers in the sequence_number column and error out if found
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                        // Uses the same record list as the gap check but flags a different case: a
                        // sequence number equal to or below its predecessor.
                        mismatchType = checkForDescendingSequenceNumbers(observer, result, freshMdob, mismatchType, aggregationBean, list);


                        //=====================================================================================================================
                        //verify that the values and times in the CoreTrendRecord list match with those in the bufferCodec interface index-based getters
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;
                        // rawList and list come from the same getTrendRecordsForCheck call, so
                        // index i in each refers to the same emitted sample.
                        checkValueAndTime(observer, result, freshMdob, mismatchType, aggregationBean, rawList, list);

                    }
                    catch (AggregationUnsupportedCodecIdException e)
                    {
                        // Reached when creating the codec fails; none of the checks above ran for
                        // this row.
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_UNSUPPORTED_CODEC_ID;
                    }
                    catch (AggregationInvalidHeaderMarkerException e)
                    {
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_INVALID_HEADER_MARKER;
                    }
                    catch (AggregationUndecodableByteBodyException e)
                    {
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_UNDECODABLE_BYTE_BODY;
                    }

                    // After a normal pass, mismatchType was reset to NONE before
                    // checkValueAndTime. The error branch is therefore reached only through the
                    // three caught decode exceptions, and the Ok line is sent otherwise.
                    if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
                    {
                        result.setLastMessage("=====>Aggregation buffer content/format error for TID ["+freshMdob.getTID()+"] ORDINAL ["+aggregationBean.getAggregationOrdinal()+"]: " + mismatchType.name());
                        observer.notifyObservers(result);
                    }
                    else
                    {
                        if (!reportErrorsOnly)
                        {
                            result.setLastMessage("      Aggregation buffer content/format check Ok for TID ["+freshMdob.getTID()+"] ORDINAL ["+aggregationBean.getAggregationOrdinal()+"]: " + mismatchType.name());
                            observer.notifyObservers(result);
                        }
                    }
                }//end for (AggregationBean aggregationBean : aggregationList)
            }
            catch (InterruptedException | SQLException e)
            {
                // Only the message text is carried into the CJException. Leaving the loop here
                // means that sources later in the list are not checked.
                throw new CJException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Compares the metadata record count with the samples decoded from all rows. When the total is
     * positive the two must be equal; for example, 100 stored against 98 decoded gives COUNT. A
     * total of zero, which includes the case where every row fails to decode, passes only when the
     * last sequence number plus the record count is 0, as with -1 and 1; any other pair gives
     * AGGREGATION_MISSING.
     */
    private void checkMetadataCountsAndSequenceMatchAggregations(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, int totalRecordCountFromAggregations)
    {
        //check that aggregation table has record_count adding up to that of the datasource
        TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

        if (totalRecordCountFromAggregations > 0)
        {
            if (mdob.getRecordCount() != totalRecordCountFromAggregations)
            {
                //error
                mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.COUNT;
            }
        }
        else if ((mdob.getLastSequenceNumber() +
                mdob.getRecordCount()) != 0)//empty datasource (datasource int is smaller than record count) has sequence_num -1
        {
            //no aggregations
            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_MISSING;
        }

        if (mismatchType != TrendIntegrityChecker.MISMATCH_TYPE.NONE)
        {
            result.setLastMessage("=====>Datasource count check database error for TID ["+mdob.getTID()+"]: " + mismatchType.name());
            observer.notifyObservers(result);
        }
        else
        {
            if (!reportErrorsOnly)
            {
                result.setLastMessage("      Datasource count check database Ok for TID ["+mdob.getTID()+"]: " + mismatchType.name());
                observer.notifyObservers(result);
            }
        }
    }

    /**
     * Compares the stored oldest and newest sample times with the start time of the first row and
     * the end time of the last row, relying on the order in which rows were returned. Both
     * metadata times are read before the list is checked. With rows present, the start is tested
     * first and only one mismatch is reported. With no rows, the two sequence arguments must sum
     * to 0; a last sequence of 99 and a start of 0 sum to 99, which gives AGGREGATION_MISSING.
     */
    private void checkMetadataTimesMatchAggregationTimes(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, List<AggregationBean> aggregationList, int expectedLastSequenceNum, int expectedStartSequenceNum)
    {
        long expectedLastSampleTime = mdob.getNewestSampleTime().getTime();
        long expectedStartSampleTime = mdob.getOldestSampleTime().getTime();

        TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

        if (aggregationList.size() > 0)
        {
            if (isTimeDiffIgnoreMillis(aggregationList.get(0).getStartTimeGmt(), expectedStartSampleTime))
            {
                mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_STARTING_TIME;
                result.setLastMessage("=====>Sequence time range database error for TID ["+mdob.getTID()+"]: " + " Expected ["+ expectedStartSampleTime +"] Actual ["+ aggregationList.get(0).getStartTimeGmt()+ "]: " + mismatchType.name());
                observer.notifyObservers(result);
            }
            else if (isTimeDiffIgnoreMillis(aggregationList.get(aggregationList.size()-1).getEndTimeGmt(), expectedLastSampleTime))
            {
                mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_ENDING_TIME;
                result.setLastMessage("=====>Sequence time range database error for TID ["+mdob.getTID()+"]: " + " Expected ["+ expectedLastSampleTime +"] Actual ["+ aggregationList.get(aggregationList.size()-1).getEndTimeGmt()+ "]: " + mismatchType.name());
                observer.notifyObservers(result);
            }
        }
        else if ((expectedLastSequenceNum +
                expectedStartSequenceNum) != 0)//empty datasource (datasource int is smaller than record count) has sequence_num -1
        {
            //no aggregations
            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.AGGREGATION_MISSING;
        }

        //check that aggregation table first and last times are same as datasource table first and last times
        if (mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE)
        {
            // An AGGREGATION_MISSING result sends no error line of its own here; it only keeps the
            // Ok line from being sent.
            if (!reportErrorsOnly)
            {
                result.setLastMessage("      Sequence time range database check Ok for TID ["+mdob.getTID()+"]: " + mismatchType.name());
                observer.notifyObservers(result);
            }
        }
    }

    /**
     * Walks the decoded records in pairs, comparing each with the one before it. A pair equal by
     * CoreTrendRecord.equals is a duplicate; otherwise, a timestamp earlier than the previous one
     * is flagged, while equal timestamps pass. Each finding sends its own message and no Ok line
     * is ever sent. The last finding set is returned, or the passed-in value if there was none.
     */
    private TrendIntegrityChecker.MISMATCH_TYPE checkForSampleDuplicatesAndDescendingTimestamps(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, TrendIntegrityChecker.MISMATCH_TYPE mismatchType, AggregationBean aggregationBean, List<CoreTrendRecord> list)
    {
        CoreTrendRecord preRec = null;
        for (CoreTrendRecord rec:list)
        {
            if (preRec != null)
            {
                if (preRec.equals(rec))
                {
                    mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_DUPLICATE_SEQUENTIAL_SAMPLES_FOUND;
                    result.setLastMessage("=====>Duplicate record found for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Seq : ["+preRec.getSequenceNumber() +"]:" + mismatchType.name());
                    observer.notifyObservers(result);
                }
                else
                {
                    if (preRec.getTimestamp().getTime() > rec.getTimestamp().getTime())
                    {
                        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_DECREASING_TIMESTAMP_FOUND;
                        result.setLastMessage("=====>Decreasing timestamp found for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Seq : ["+rec.getSequenceNumber() +"]:" + mismatchType.name());
                        observer.notifyObservers(result);
                    }
                }
            }
            // preRec advances on every record, so a run of three equal records yields two
            // duplicate messages.
            preRec = rec;
        }
        return mismatchType;
    }

    /**
     * Each sequence number is expected to be one above the one before it, so 5, 6, 9, 10 gives a
     * single warning for 6 to 9. An empty list returns NONE with no message, and a one-record list
     * passes without any comparison.
     */
    private TrendIntegrityChecker.MISMATCH_TYPE checkForSequenceNumberGaps(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, TrendIntegrityChecker.MISMATCH_TYPE mismatchType, AggregationBean aggregationBean, List<CoreTrendRecord> list)
    {
        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

        if (list.size() == 0)
            return mismatchType;

        int seqNum = list.get(0).getSequenceNumber();
        for (int i=1; i<list.size(); i++)
        {
            CoreTrendRecord rec = list.get(i);

            if ((rec.getSequenceNumber() != seqNum+1))
            {
                mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_SEQUENCE_NUMBER_GAP_FOUND;
                result.setLastMessage("=====>WARNING: Sequence number Gap found for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Start Seq : ["+seqNum +"] Next Seq :["+rec.getSequenceNumber()+"]:" + mismatchType.name());
                observer.notifyObservers(result);
            }
            // Following the actual number rather than the expected one means a gap is reported
            // once, not again at every later record.
            seqNum = rec.getSequenceNumber();
            //carry on
        }

        if ((mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE) && !reportErrorsOnly)
        {
            result.setLastMessage("      Sequence number Gap check Ok for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]:" + mismatchType.name());
            observer.notifyObservers(result);
        }

        return mismatchType;
    }

    /**
     * Flags any record whose sequence number is not above its predecessor, so 5, 6, 6 and 5, 7, 4
     * each produce one error; gaps pass this check. An empty list returns NONE with no message.
     */
    private TrendIntegrityChecker.MISMATCH_TYPE checkForDescendingSequenceNumbers(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, TrendIntegrityChecker.MISMATCH_TYPE mismatchType, AggregationBean aggregationBean, List<CoreTrendRecord> list)
    {
        mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

        if (list.size() == 0)
            return mismatchType;

        int seqNum = list.get(0).getSequenceNumber();
        for (int i=1; i<list.size(); i++)
        {
            CoreTrendRecord rec = list.get(i);

            if ((rec.getSequenceNumber() <= seqNum))//should be always increasing
            {
                mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.BYTEBUFFER_DESCENDING_SEQUENCE_NUMBER_FOUND;
                result.setLastMessage("=====>Descending (or equal) sequence number found for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Start Seq : ["+seqNum +"] Next Seq :["+rec.getSequenceNumber()+"]:" + mismatchType.name());
                observer.notifyObservers(result);
            }
            // Only the immediate predecessor is compared, so 5, 9, 7, 8 reports 9 to 7 but not 9
            // to 8.
            seqNum = rec.getSequenceNumber();
            //carry on
        }

        if ((mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE) && !reportErrorsOnly)
        {
            result.setLastMessage("      Descending sequence number check Ok for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]:" + mismatchType.name());
            observer.notifyObservers(result);
        }

        return mismatchType;
    }

    /**
     * Compares each record's native value with the raw value the codec passed to the callback at
     * the same index, using CoreTrendRecord.isNativeValueEqual. A mismatch, or any exception from
     * that call, sends one message for that sample. Timestamps are not compared here, and the
     * mismatchType argument is only appended to the message text.
     */
    private void checkValueAndTime(TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob, TrendIntegrityChecker.MISMATCH_TYPE mismatchType, AggregationBean aggregationBean, List<Object> rawList, List<CoreTrendRecord> list)
    {
        // Only indices present in both lists are compared. An earlier count mismatch is reported,
        // but it does not stop this loop.
        for (int i=0; i<list.size() && i<rawList.size(); i++)
        {
            CoreTrendRecord rec = list.get(i);
            Object rValue = rawList.get(i);

            try
            {
                // An exception is reported as a type problem instead of ending the loop, so the
                // remaining indices are still compared.
                if (!rec.isNativeValueEqual(rValue))
                {
                    result.setLastMessage("=====>Sample values do not match for TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Record value: ["+rec.getRawValue() +"] Raw value: ["+rValue+"]: " + mismatchType.name());
                    observer.notifyObservers(result);
                }
            }
            catch(Exception e)
            {
                //oops, could not use record to compare
                result.setLastMessage("=====>Sample values are of the wrong native type TID ["+mdob.getTID()+"], Agg. ID ["+aggregationBean.getAggregationOrdinal()+"]. Record value: ["+rec.getRawValue() +"] Raw value: ["+rValue+"]: " + mismatchType.name());
                observer.notifyObservers(result);
            }
        }
    }

    /**
     * Asks the dataseries SQL helper whether a table is needed for this source; a true answer
     * counts as the table being missing. The mapped table name is resolved only to name the table
     * in the error message. In checkIntegrity, the returned value decides whether the source's
     * further checks run.
     */
    private TrendIntegrityChecker.MISMATCH_TYPE checkDatasourcesHasDataseriesTable(PooledConnectionAdapterImpl connection, TrendIntegrityCheckerObserver observer, TrendIntegrityCheckResult result, MetaDataObjectBean mdob)
    {
        //verify that expected trend series table exists
        TrendIntegrityChecker.MISMATCH_TYPE mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.NONE;

        if (trendDB.getDataseriesSqlHelper().needNewTable(connection, mdob))
        {
            mismatchType = TrendIntegrityChecker.MISMATCH_TYPE.MISSING_DATASERIES_TABLE;
            String expectedDataTableTableName = trendDB.getTableNameMapper().getDataSeriesTableName(mdob.getDataSeriesTable());
            result.setLastMessage("=====>Expected dataseries table ["+expectedDataTableTableName+"] not found for TID ["+mdob.getTID()+"]:" + mismatchType.name());
            observer.notifyObservers(result);
        }

        if ((mismatchType == TrendIntegrityChecker.MISMATCH_TYPE.NONE) && !reportErrorsOnly)
        {
            result.setLastMessage("      Dataseries table existence check Ok for TID ["+mdob.getTID()+"]:" + mismatchType.name());
            observer.notifyObservers(result);
        }

        return mismatchType;
    }

}
