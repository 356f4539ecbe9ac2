/*
 * Turns cached device values into synthetic trend samples and hands them to the trend historian.
 * updateTrends(ColorCacheDeviceRequestData) builds samples for one device's COV entries and
 * inserts them at the helper's fixed sample time, while updateTrendGaps checks isTrendGap and then
 * writes COMMUNICATIONS_DOWN samples for every entry of every cached device. Both paths insert
 * nothing when the sample list is empty or the TrendHistorianService is not running, and
 * isTrendGap compares the clock against the last recorded poll begin time read through its own
 * TimeMachineStateManager.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.SyntheticTrendSample;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/***
 * Helper class for trending.
 * Timemachine maintains a cache to use for trending, i.e. ColorCacheDeviceRequestData.
 ***/
public class TimeMachineTrendHelper
{
    private static final CJTrace trace = new CJTrace(TimeMachineTrendHelper.class);

    /**
     * The first two initial values are replaced by the constructor; stateManager is this helper's
     * own instance, reading the same persisted nodes as the one in TimeMachineMain.
     */
    Date trendSampleTime = new Date();
    ColorPrimeEquipmentCache colorDeviceCache = new ColorPrimeEquipmentCacheImpl();
    TimeMachineStateManager stateManager = new TimeMachineStateManager();

    /**
     * trendSampleTime is fixed for the helper's life, so every sample it inserts, normal or gap,
     * carries this time.
     */
    public TimeMachineTrendHelper(Date trendSampleTime, ColorPrimeEquipmentCache colorDeviceCache)
    {
        this.trendSampleTime = trendSampleTime;
        this.colorDeviceCache = colorDeviceCache;
    }

    /**
     * Builds a synthetic trend sample for each COV ProgEntry of the EquipmentCache, or for every
     * ProgEntry when trendStatus is COMMUNICATIONS_DOWN. When trendStatus is null each sample
     * takes the status of its ProgEntry, otherwise trendStatus is used.
     *
     * @param cacheRequestData ColorCacheDeviceRequestData whose ProgEntries are visited.
     * @param trendStatus Status to apply to all samples, e.g. COMMUNICATIONS_DOWN to mark
     *                    a trend gap; may be null.
     *
     * @return List<SyntheticTrendSample>
     ***/
    protected List<SyntheticTrendSample> buildSyntheticTrendSampleList(final ColorCacheDeviceRequestData cacheRequestData,
                                                                       final TrendResponseStatus trendStatus)
    {
        final List<SyntheticTrendSample> syntheticSampleList = new ArrayList<SyntheticTrendSample>();
        try
        {
            // An exception thrown from visit is caught by the outer catch, which ends the visit
            // early and returns only the samples added so far.
            colorDeviceCache.visitAllProgEntries(cacheRequestData, new ColorPrimeEquipmentCache.Visitor<ColorPrimeProgEntry>()
            {
                @Override
                public void visit(ColorPrimeProgEntry cacheEntry) throws Exception
                {
                    // With trendStatus null a non-COV entry is skipped, while with
                    // COMMUNICATIONS_DOWN the same entry is added; any other non-null status still
                    // keeps only COV entries but overrides their status.
                    if (cacheEntry.isCovSample() || TrendResponseStatus.COMMUNICATIONS_DOWN == trendStatus)
                    {
                        TrendResponseStatus currentSampleStatus =
                                (null == trendStatus ?
                                        cacheEntry.getTrendResponseStatus() :
                                        trendStatus);
                        SyntheticTrendSample nextSample = new SyntheticTrendSample(
                                cacheEntry.getEqDbid(),
                                currentSampleStatus,
                                cacheEntry.getValue());
                        syntheticSampleList.add(nextSample);
                    }
                }
            });
        }
        catch (Exception e)
        {
            trace.error("Exception when building the synthetic sample list." +
                    " Returning a possibly partial sample list.", e);
        }
        return syntheticSampleList;
    }

    /**
     * Passing null makes each sample keep its own entry's status and keeps only COV entries.
     */
    protected List<SyntheticTrendSample> buildSyntheticTrendSampleList(final ColorCacheDeviceRequestData cacheRequestData)
    {
        return buildSyntheticTrendSampleList(cacheRequestData, null);
    }

    protected void updateTrends(List<SyntheticTrendSample> syntheticSampleList, Date trendSampleTime)
            throws TrendHistorianServiceException
    {
        // An empty list is never sent to the historian.
        if (syntheticSampleList.size() > 0)
        {
            try
            {
                // When the service is not running the samples are dropped without an exception, so
                // callers cannot tell they were not stored.
                if(ServiceManager.isServiceRunning("TrendHistorianService"))
                    TrendHistorianAPIs.insertColorSamples(trendSampleTime, syntheticSampleList);
            }
            catch (TrendHistorianServiceException e)
            {
                trace.error("Exception from trendHistorian while trying to insert TimeMachine trends.", e);
                throw e;
            }
        }
    }

    private Date applyTimeZone(Date sourceTime, TimeZone timeZone)
    {
        // The returned Date holds the same millisecond value as sourceTime; the time zone only
        // sets the calendar's fields, not the instant.
        Calendar calendar = new GregorianCalendar( timeZone );
        calendar.setTimeInMillis( sourceTime.getTime() );
        return calendar.getTime();
    }

    public void updateTrends(ColorCacheDeviceRequestData cacheRequestData) throws TrendHistorianServiceException
    {
        Date timezoneCorrectTrendSampleTime = applyTimeZone(trendSampleTime, cacheRequestData.getCacheTimeZone());
        updateTrends( buildSyntheticTrendSampleList( cacheRequestData), timezoneCorrectTrendSampleTime );
    }


    public void updateTrendGaps()
    {
        try
        {
            if (trace.general)
            {
                trace.info("Entering updateTrendGaps");
            }

           // Gap samples are built only while the historian runs, since otherwise they would be
           // discarded by updateTrends anyway.
           if(ServiceManager.isServiceRunning("TrendHistorianService"))
           {
               //if trend gap then generate trend gap samples for all devices
               if (isTrendGap())
               {
                   if (trace.general)
                   {
                       trace.info("TrendHistorian running, trend gap detected.");
                   }
                   colorDeviceCache.visitAllColorCacheDeviceRequestEntries(new ColorPrimeEquipmentCache.Visitor<ColorCacheDeviceRequestData>()
                   {
                       @Override
                       public void visit(ColorCacheDeviceRequestData cacheEntry) throws Exception
                       {
                           // Historian errors are caught per device so one failing device does not
                           // stop the rest; any other exception leaves the visitor and ends the
                           // whole pass at the outer catch.
                           try
                           {
                               //correct time
                               Date timezoneCorrectTrendSampleTime = applyTimeZone( trendSampleTime, cacheEntry.getCacheTimeZone() );
                               if (trace.general)
                               {
                                   trace.info("Generating gap trends for:[" + cacheEntry + "], Time:[" + timezoneCorrectTrendSampleTime + "]. TZ:[" + cacheEntry.getCacheTimeZone());
                               }
                               updateTrends(
                                       //comms down
                                       buildSyntheticTrendSampleList(cacheEntry, TrendResponseStatus.COMMUNICATIONS_DOWN),
                                       timezoneCorrectTrendSampleTime
                               );
                           }
                           catch (TrendHistorianServiceException e)
                           {
                               trace.error("Trend Historian error created timemachine samples for:[" + cacheEntry + "]. Trying next color cache device.");
                           }
                       }
                   });
               }
           }
        }
        catch (Exception e)
        {
            trace.error("Exception when building the synthetic sample list." +
                    "  Returning a possibly partial sample list.", e);
        }
        finally
        {
            if (trace.general)
            {
                trace.info("Leaving updateTrendGaps");

            }
        }
    }

    //a gap exists when more than one poll interval has passed since a recorded poll began
    private boolean isTrendGap()
    {
        // Example: with a 1200 second interval pollIntervalMs is 1,200,000, so a gap exists once
        // the clock is more than 1,200,000 ms past the recorded begin time.
        long currentTimeMs = System.currentTimeMillis();
        long lastPollBeginMs = stateManager.getLastBeginPollTime();
        long pollIntervalMs = stateManager.getPollInterval() * 1000;
        // lastPollBeginMs > 0 excludes the 0 that getPollTime returns when no begin time is
        // recorded or readable, so that case never counts as a gap.
        return currentTimeMs > (lastPollBeginMs + pollIntervalMs) && lastPollBeginMs > 0L;
    }
}
