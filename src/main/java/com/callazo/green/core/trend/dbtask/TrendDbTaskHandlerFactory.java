package com.callazo.green.core.trend.dbtask;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.SimpleResult;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.util.List;

/**
 * Factory class to return the interface class given a Trend Database Task.
 */
public class TrendDbTaskHandlerFactory
{
    /**
     * Return a TrendDBHandlerTask to add a special trend record to the DB.
     *
     * @param dbConnection
     * @param trendRecordManager
     * @param specialType
     * @param trendLog
     * @param metadata
     * @return the task
     */
    public TrendDbTaskHandler<SimpleResult> createAddSpecialRecordDbTask(DatabaseConnectionAdapter dbConnection, TrendRecordManager trendRecordManager, int specialType, CoreNode trendLog, MetaDataObjectBean metadata)
    {
        // Each call builds a new single-use task, and nothing runs until process() is called.
        return new AddSpecialRecord<>(dbConnection, trendRecordManager, specialType, trendLog, metadata);
    }

    /**
     * Return a TrendDBHandlerTask to return the Metadata for a Trend log record.
     *
     * @param dbConnection
     * @param session
     * @param ta
     * @param trendRecordManager
     * @param createMetadataIfNeeded
     * @return the task
     */
    public TrendDbTaskHandler<MetaDataObjectBean> createGetMetaDataDbTask(DatabaseConnectionAdapter dbConnection,
    		CoreDataSession session, TrendAdapter ta, TrendRecordManager trendRecordManager, boolean createMetadataIfNeeded)
    {
        // This form corrects the stored source property and path from the adapter's node and may
        // write a datatype-change marker.
        return new GetMetadata<>(dbConnection, session, ta, trendRecordManager, createMetadataIfNeeded);
    }

    /**
     * Return a TrendDBHandlerTask to return the Metadata for a Trend log record at the given path.
     *
     * @param dbConnection
     * @param session
     * @param trendLogPath
     * @param trendRecordManager
     * @param createMetadataIfNeeded
     * @return the task
     */
    public TrendDbTaskHandler<MetaDataObjectBean> createGetMetaDataDbTask(DatabaseConnectionAdapter dbConnection, 
    		CoreDataSession session, String trendLogPath, TrendRecordManager trendRecordManager, boolean createMetadataIfNeeded)
    {
        // This form only looks up by path and never writes a marker record.
        return new GetMetadata<>(dbConnection, session, trendLogPath, trendRecordManager, createMetadataIfNeeded);
    }

    /**
     * Return a TrendDBHandlerTask to return a single end of a set of trends.
     *
     * @param trendRecordManager
     * @param metadata
     * @param referenceSeqNum
     * @param dataTypes
     * @param startBookend
     * @return the task
     */
    public TrendDbTaskHandler<CoreTrendRecord> createGetTrendsBookendDbTask(TrendRecordManager trendRecordManager, MetaDataObjectBean metadata, int referenceSeqNum, List<Integer> dataTypes, boolean startBookend)
    {
        // Pass -1 as referenceSeqNum to have it derived from the metadata when process() runs.
        return new GetTrendsBookend<>(trendRecordManager, metadata, referenceSeqNum, dataTypes, startBookend);
    }

    /**
     * Return a TrendDBHandlerTask to save a list of already retrieved trends to the trend DB.
     *
     * @param dbConnection
     * @param trendRecordManager
     * @param metadata
     * @param trends
     * @param isManualSave
     * @return the task
     */
    public TrendDbTaskHandler<SimpleResult> createLogTrendsWithSaveDbTask(DatabaseConnectionAdapter dbConnection, TrendRecordManager trendRecordManager, MetaDataObjectBean metadata, TrendSampleSequenceContainer trends, boolean isManualSave)
    {
        // When isManualSave is true, the trends are bracketed by MANUAL_START and MANUAL_END
        // marker records.
        return new LogTrendsWithSave<>(dbConnection, trendRecordManager, metadata, trends, isManualSave);
    }
}
