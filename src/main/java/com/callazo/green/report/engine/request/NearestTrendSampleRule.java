package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * Reduces trend records to one sample per interval by taking, for each interval boundary of the
 * range, the actual record nearest to it. Boundaries with no record within skipNumber intervals
 * get no sample, and a record is never reported twice in a row.
 */
public class NearestTrendSampleRule extends TrendSampleRule
{
    protected NearestTrendSampleRule(long interval, short skipNumber, SampleProcessor callback)
    {
        super(interval, skipNumber, callback);
    }

    /**
     * @param trendRecords the records, oldest first
     */
    public void getSamplesUsingNearest(List<CoreTrendRecord> trendRecords, Timestamp startDate, Timestamp endDate)
    {
        if (trendRecords.isEmpty())
            return;
        // A skipNumber of zero or less counts as one interval. For example, an interval of 60000
        // ms with skipNumber 3 gives 180000 ms, and with skipNumber 0 gives 60000 ms.
        long maxDistance = myInterval * Math.max(1, (int)skipNumber);
        Calendar projected = Calendar.getInstance();
        projected.setTimeInMillis(startDate.getTime());
        // With no end date the boundaries run up to the time of the last record.
        long end = endDate == null ? trendRecords.get(trendRecords.size() - 1).getTimestamp().getTime() : endDate.getTime();

        // The index only moves forward across all boundaries, so the records are scanned once.
        // This relies on them being oldest first. On a tie the later record wins.
        int i = 0;
        CoreTrendRecord lastReported = null;
        while (projected.getTimeInMillis() <= end)
        {
            long t = projected.getTimeInMillis();
            // advance while the next record is at least as near to the boundary
            while (i + 1 < trendRecords.size()
                   && Math.abs(trendRecords.get(i + 1).getTimestamp().getTime() - t) <= Math.abs(trendRecords.get(i).getTimestamp().getTime() - t))
                i++;
            CoreTrendRecord nearest = trendRecords.get(i);
            // When one record is nearest to two boundaries, it is reported only for the first of
            // them.
            if (Math.abs(nearest.getTimestamp().getTime() - t) <= maxDistance && nearest != lastReported)
            {
                processor.doWork(nearest, "actual");
                lastReported = nearest;
            }
            // The boundary steps in calendar units, not a fixed number of milliseconds.
            intervalInUnits.add(projected);
        }
    }
}
