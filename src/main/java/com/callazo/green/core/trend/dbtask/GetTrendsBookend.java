package com.callazo.green.core.trend.dbtask;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;

import java.util.List;

/**
 * Class to retrieve one end of a list of trends from the trendDB.
 */
public class GetTrendsBookend<T extends CoreTrendRecord> implements TrendDbTaskHandler<T>
{
    private TrendRecordManager trendRecordManager;
    private MetaDataObjectBean metadata;
    private int referenceSeqNum;
    private List<Integer> dataTypes;
    private boolean startBookend;
    
    protected GetTrendsBookend(TrendRecordManager trendRecordManager, MetaDataObjectBean  metadata, int referenceSeqNum, List<Integer> dataTypes, boolean startBookend)
    {
        this.trendRecordManager = trendRecordManager;
        this.metadata = metadata;
        this.referenceSeqNum = referenceSeqNum;
        this.dataTypes = dataTypes;
        this.startBookend = startBookend;
    }

    /**
     * Find either the first or the last trend in an interval.
     *
     * @return one end of the trends list
     * @throws com.callazo.green.core.trend.TrendRecordManagerException
     */
    @Override
    public T process() throws TrendRecordManagerException
    {
        // Determine the reference sequence number.
        // If it wasn't passed in we derive it from the metadata's
        // last sequence number and record count.
        if(referenceSeqNum == -1)
        {
            // -1 means no reference was passed in. Start bookend uses the last sequence number;
            // otherwise it uses last minus count, e.g. last 500 and count 120 give 380.
            if(startBookend)
                referenceSeqNum = metadata.getLastSequenceNumber();
            else
                referenceSeqNum = metadata.getLastSequenceNumber() - metadata.getRecordCount();
        }

        // Call the trend record manager's search method.
        return (T)trendRecordManager.getTrendsBookend(metadata, referenceSeqNum, dataTypes, startBookend);
    }
}
