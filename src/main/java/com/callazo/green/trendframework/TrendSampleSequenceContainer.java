/*
 * Holds a list of trend records, a second list of records filtered out, and the last record in
 * range. Only the result list can be appended to or replaced; the other two are fixed at
 * construction. Lists passed in are stored as given, so add writes into the caller's list. The raw
 * List parameters are not checked for element type.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.ArrayList;
import java.util.List;

public class TrendSampleSequenceContainer
{
    private List<CoreTrendRecord> resultList = new ArrayList<>();
    private List<CoreTrendRecord> filteredOutList = new ArrayList<>();
    private CoreTrendRecord lastRecordInRange;

    public TrendSampleSequenceContainer()
    {
    }

    /**
     * filteredOutList stays a new empty list and lastRecordInRange stays null.
     */
    public TrendSampleSequenceContainer(List resultList)
    {
        this.resultList = resultList;
    }

    public TrendSampleSequenceContainer(List resultList, List filteredOutList, CoreTrendRecord lastRecordInRange)
    {
        this.resultList = resultList;
        this.filteredOutList = filteredOutList;
        this.lastRecordInRange = lastRecordInRange;
    }

    public List<CoreTrendRecord> getResultList()
    {
        return resultList;
    }

    public void setResultList(List resultList)
    {
        this.resultList = resultList;
    }

    /**
     * Counts only resultList; filtered-out records are not included.
     */
    public int getSampleCount()
    {
        return resultList.size();
    }

    public TrendSampleSequenceContainer add(CoreTrendRecord record)
    {
        this.resultList.add(record);
        return this;
    }

    public List<CoreTrendRecord> getFilteredOutList()
    {
        return filteredOutList;
    }

    public CoreTrendRecord getLastRecordInRange()
    {
        return lastRecordInRange;
    }
}
