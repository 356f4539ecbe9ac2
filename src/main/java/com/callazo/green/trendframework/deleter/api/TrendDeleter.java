package com.callazo.green.trendframework.deleter.api;

import com.callazo.green.common.CJException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendExpirationState;
import com.callazo.green.trendframework.TrendEncodedBufferInvalidIntervalException;
import com.callazo.green.trendframework.aggregator.AggregationInvalidHeaderMarkerException;
import com.callazo.green.trendframework.aggregator.AggregationUndecodableByteBodyException;
import com.callazo.green.trendframework.aggregator.AggregationUnsupportedCodecIdException;

import java.sql.SQLException;
import java.util.Date;

/**
 * TrendDeleter contains database access methods used to delete
 * trend data.
 */
public interface TrendDeleter {

    /**
     * Task to be run for a single tid before potentially deleting records.
     * There may be a semaphore on the calling thread while this is invoked.
     */
    interface TrendExpirationTask {

        /**
         * A task to perform at the start of processing for retention settings for a particular TID
         * @param connector the connector to use for the database
         * @param metaDataObject the metadata object for the tid
         * @param state the state that must be advanced over the course of the processing
         * @param fIgnoreExpirationDays whether the keep days parameter for each tid should be completely ignored
         */
        void processTidAutoDeletionInitialTask(DatabaseConnectionAdapter connector, MetaDataObjectBean metaDataObject, TrendExpirationState state, boolean fIgnoreExpirationDays) throws CJException;

    }

    /**
     * Looks the metadata up again by tid and, if found, removes every aggregation and then the
     * datasources entry; an unknown tid does nothing.
     */
    public void deleteDatasourceAndAllChildDataseries(MetaDataObjectBean metadata) throws DatabaseException;

    /**
     * Returns true only when exactly one datasources row was removed; zero or several rows both
     * give false.
     */
    public boolean deleteDatasourceEntryAndLeaveAllTidReferences(int tid) throws DatabaseException;

    /**
     * Returns the number of datasources rows removed for the table id, which may be zero.
     */
    public int deleteAllDatasourceEntriesByTableId(String tableId) throws DatabaseException;

    /**
     * Removes datasources entries only when the dataseries table for the id needs to be created
     * anew, and then commits; otherwise returns 0.
     */
    public int syncOrphanedDatasources(String tableId) throws DatabaseException;

    /**
     * A negative sequence number means nothing to delete and gives false without touching the
     * database.
     */
    public boolean deletePartialRecords(MetaDataObjectBean metadata, int newestExpiredSeqNum, boolean commit) throws DatabaseException;

    /**
     *
     * @param metadata should not be null
     * @param state the state that must be advanced over the course of the processing
     * @param fIgnoreExpirationDays whether the keep days parameter for each tid should be completely ignored
     * @param expirationTask the expiration task to be performed during the delete
     * @return true to continue, false if complete
     * @throws DatabaseException
     */
    public boolean processAutoDelete(MetaDataObjectBean metadata, TrendExpirationState state, boolean fIgnoreExpirationDays, TrendExpirationTask expirationTask) throws DatabaseException;

    /**
     * Deletes records newer than the state's start time for one tid per call, walking tids
     * downward; true means call again.
     */
    public boolean processDeleteAfter(TrendExpirationState state) throws DatabaseException;

    /**
     * Deletes aggregations after the reference sequence number; a negative number gives false with
     * no database work.
     */
    public boolean deletePartialAfterRecords(MetaDataObjectBean metadata, int newestExpiredSeqNum, boolean commit) throws DatabaseException;

    /**
     * Throws when no row was deleted, so a tid with no aggregations is reported as an error.
     */
    public void deleteAllAggregationRecordsLeavingDatasourcesRecord(MetaDataObjectBean mdob) throws DatabaseException;

    /**
     * Removes the datasources entry when the record count is zero or less, else updates it.
     */
    public void UpdateOrDeleteDatasourceEntry(MetaDataObjectBean metadata, boolean commit) throws DatabaseException, SQLException;

    /**
     * Trims samples after the given time from the last aggregation only, leaving whole
     * aggregations untouched.
     */
    public void deleteIntraAggregationTrends(MetaDataObjectBean metadata, Date deleteAfterDateTime) throws DatabaseException, TrendEncodedBufferInvalidIntervalException, AggregationUndecodableByteBodyException, AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, SQLException;
}
