package com.callazo.green.commbase.api;

import java.util.List;

/**
 * Named group of stat accumulators.
 */
public interface IStatGroup
{
    /**
     * returns the name of the stat group
     *
     * @return a String name
     */
    public String getName();

    /**
     * returns the list of accumulators, or null if no such accumulators exists
     *
     * @param create - if true, create the accumulators it they do not exist
     * @return a List of IStatAccumulator objects
     */
    public List getAccumulators(boolean create);

    public void clearStatistics();

    public void close();
}
