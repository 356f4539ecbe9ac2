/*
 * Counts server-side events and trend notifications in two accumulators: addEvent and addTrends
 * each add one to their own counter, getAccumulators hands both out for display, and
 * clearStatistics zeroes the pair together.
 */
package com.callazo.green.commbase;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of a server-side event consumer: events and trend notifications received.
 */
public class ServerStatGroup extends BaseStatGroup
{
    private final StatAccumulator eventObservable = new StatAccumulator("Events Received");
    private final StatAccumulator trendObservable = new StatAccumulator("Trends Received");

    public ServerStatGroup(String name)
    {
        super(name);
    }

    /**
     * Builds a new list on each call, event counter first, then trend counter.
     */
    public List getAccumulators(boolean all)
    {
        List list = new ArrayList();
        list.add(eventObservable);
        list.add(trendObservable);
        return list;
    }

    public void addEvent()
    {
        eventObservable.updateValue(1L);
    }

    public void addTrends()
    {
        trendObservable.updateValue(1L);
    }

    public void clearStatistics()
    {
        eventObservable.clear();
        trendObservable.clear();
    }
}
