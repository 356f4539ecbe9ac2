package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

import java.sql.Timestamp;

/**
 * Arguments of a trend data request of an application: the trend log, the time range, how many
 * records at most and from which end of the range they are taken, whether only data samples
 * (no special records) are wanted, and the sequence number to read from (-1 when reading by time).
 */
public class ApplicationRequestContainer
{
    /**
     * All fields are final and set once; the container only carries the request's arguments.
     */
    private final CoreNode trendLogNode;
    private final Timestamp startDate;
    private final Timestamp endDate;
    private final int limitNumOfRecords;
    private final boolean limitFromStart;
    private final boolean dataSamplesOnly;
    private final int sequenceNumber;

    public ApplicationRequestContainer(CoreNode trendLogNode, Timestamp startDate, Timestamp endDate, int limitNumOfRecords,
                                       boolean limitFromStart, boolean dataSamplesOnly, int sequenceNumber)
    {
        this.trendLogNode = trendLogNode;
        // The Timestamps are kept as given, not copied; changing one afterwards changes this
        // request, and the getters return the same objects.
        this.startDate = startDate;
        this.endDate = endDate;
        this.limitNumOfRecords = limitNumOfRecords;
        this.limitFromStart = limitFromStart;
        this.dataSamplesOnly = dataSamplesOnly;
        this.sequenceNumber = sequenceNumber;
    }

    public CoreNode getTrendLogNode()
    {
        return trendLogNode;
    }

    public Timestamp getStartDate()
    {
        return startDate;
    }

    public Timestamp getEndDate()
    {
        return endDate;
    }

    public int getLimitNumOfRecords()
    {
        return limitNumOfRecords;
    }

    public boolean getLimitFromStart()
    {
        return limitFromStart;
    }

    public boolean isDataSamplesOnly()
    {
        return dataSamplesOnly;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }
}
