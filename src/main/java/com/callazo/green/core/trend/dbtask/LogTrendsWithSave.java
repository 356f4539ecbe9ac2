package com.callazo.green.core.trend.dbtask;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.SimpleResult;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.trendframework.SpecialTrendRecordType;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.util.Date;

/**
 * Class to save a trend log's trends in the trend DB,
 * optionally surrounded by manual save marker records.
 */
public class LogTrendsWithSave<T extends SimpleResult> implements TrendDbTaskHandler<T>
{
    private static final CJTrace trace = new CJTrace(LogTrendsWithSave.class);

    private final MetaDataObjectBean metadata;
    private final TrendSampleSequenceContainer fieldTrends;
    private final boolean isManualSave;
    private final TrendRecordManager trendRecordManager;

    private final DatabaseConnectionAdapter dbConnection;

    protected LogTrendsWithSave(DatabaseConnectionAdapter dbConnection, TrendRecordManager trendRecordManager, MetaDataObjectBean metadata, TrendSampleSequenceContainer trends, boolean isManualSave)
    {
        this.trendRecordManager = trendRecordManager;
        this.metadata = metadata;
        this.fieldTrends = trends;
        this.isManualSave = isManualSave;
        this.dbConnection = dbConnection;
    }

    @Override
    public T process() throws TrendHistorianServiceException, TrendRecordManagerException
    {
        // Empty input is reported as failure, so no manual markers are written for an empty save.
        if(metadata == null || fieldTrends == null || fieldTrends.getResultList().isEmpty())
            return (T) new SimpleResult(false);

        // metadata may be re-read from the DB around the manual save markers
        MetaDataObjectBean useMetadata = metadata;

        Date startRecordDate = null;
        if(isManualSave)
        {
            // The markers take the first and last sample timestamps, so they bracket exactly the
            // saved samples; the list order is taken as the time order.
            startRecordDate = fieldTrends.getResultList().get(0).getTimestamp();
            logManualTrendMarker(useMetadata, SpecialTrendRecordType.MANUAL_START.getValue(), startRecordDate);
            // After each write the metadata is read again, so the next write sees the sequence
            // numbers the previous write advanced.
            useMetadata = getFreshMetadata(useMetadata); // force fresh metadata read from DB after marker's been added
        }
        // If adding records throws, MANUAL_START is already stored and no MANUAL_END follows it.
        trendRecordManager.addRecords(dbConnection, useMetadata, fieldTrends);

        if(isManualSave)
        {
            Date endRecordDate = fieldTrends.getResultList().get(fieldTrends.getResultList().size() - 1).getTimestamp();

            useMetadata = getFreshMetadata(useMetadata);
            logManualTrendMarker(useMetadata, SpecialTrendRecordType.MANUAL_END.getValue(), endRecordDate);
        }

        return (T) new SimpleResult(true);
    }

    /**
     * Returns fresh metadata directly from DB
     *
     * @param useMetadata current metadata, returned if the DB read fails
     * @return the metadata read from the DB
     */
    private MetaDataObjectBean getFreshMetadata(MetaDataObjectBean useMetadata) throws TrendRecordManagerException
    {
        try
        {
            try (
            CoreDataSession session = CoreDataSession.open()
            )
            {
                // This read opens its own session and passes no dbConnection, so it may not see
                // changes that are uncommitted on dbConnection.
                return trendRecordManager.getMetaData(session, useMetadata.getTrendLogSourcePath(), false);
            }
        }
        catch(CoreDatabaseException e)
        {
            // fall back to the metadata already held
        }

        // A database error gives back the caller's metadata, which may be stale, instead of
        // failing the save.
        return useMetadata;
    }

    /**
     * Log of manual save date/time stamp to DB
     *
     * @param metadata metadata bean for the Trend record
     * @param type special record type of the marker
     * @param timeForMarker timestamp of the marker
     * @throws TrendHistorianServiceException if the marker could not be logged
     */
    private void logManualTrendMarker(MetaDataObjectBean metadata, int type, Date timeForMarker)
    throws TrendHistorianServiceException
    {
        try
        {
            CoreTrendRecord record = new CoreTrendRecord();
            record.setTimestamp(timeForMarker);
            record.setValueAsAlcStatus(type);

            if(trace.detail)
                trace.info("Inserting special type " + (type == SpecialTrendRecordType.MANUAL_START.getValue() ? "MANUAL_SAVE_START" : "MANUAL_SAVE_END") + " trend into db...");

            trendRecordManager.addSpecialRecord(dbConnection, metadata, record);

            if(trace.detail)
                trace.info("Trend logged successfully!");
        }
        catch(CJException e)
        {
            if(trace.on)
                trace.error("Could not log manual trend: ", e);
            // Unlike the datatype-change marker, a failed manual marker aborts the task.
            throw new TrendHistorianServiceException("Could not log manual trend marker: " + e.getMessage(), e);
        }
    }
}
