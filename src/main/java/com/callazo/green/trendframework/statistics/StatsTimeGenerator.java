/*
 * Wall-clock source for statistics, in milliseconds since the epoch.
 */
package com.callazo.green.trendframework.statistics;

public class StatsTimeGenerator
{
    public long generateSnapshotTime()
    {
        return System.currentTimeMillis();
    }
}
