/*
 * Timed event that, when auto-delete is enabled in its settings, first raises a system alarm if
 * the total trend sample count exceeds a configured limit (only when the product shows that
 * warning), then requests an immediate auto-delete and reschedules itself one day later. When
 * auto-delete is disabled, run does nothing and does not reschedule.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.util.Iterator;
import java.util.List;

class TrendAutoDeleteTimedEvent extends TimedEvent
{
    private static final CJTrace trace = new CJTrace(TrendAutoDeleteTimedEvent.class);
    private TrendAutoDeletionSettings settings;

    TrendAutoDeleteTimedEvent(TrendAutoDeletionSettings settings)
    {
        this.settings = settings;
    }

    public void run()
    {
        if (settings.isAutoDeleteEnabled())
        {
            try
            {
                if(CoreProduct.doesShowTrendCountWarning())
                {
                    generateTrendDBSizeAlarmIfNecessary();
                }
                // A TrendHistorianServiceException here is only traced; the daily reschedule below
                // still runs.
                TrendHistorianAPIs.requestAutoDeleteNow(20, null);
            }
            catch (TrendHistorianServiceException ex)
            {
                if (trace.general)
                {
                    trace.error("Could not launch AutoDelete, rescheduling in 24 hours: ", ex);
                }
            }
            // repeat daily in any case...
            rescheduleInDays(1);
        }
    }

    private void generateTrendDBSizeAlarmIfNecessary()
    {
        long totalSamples = 0;
        try
        {
            // Sums getRecordCount over every metadata entry; for example entries of 8,000,000 and
            // 13,000,000 give 21,000,000, which exceeds the default limit.
            List allMetadata = TrendRecordManager.getAllMetaData();
            Iterator it = allMetadata.iterator();
            while(it.hasNext())
            {
                MetaDataObject metaDataObject = (MetaDataObject) it.next();
                totalSamples = totalSamples + metaDataObject.getRecordCount();
            }
        }
        catch (TrendRecordManagerException e)
        {
            // If counting fails, the failure itself is raised as a system error and the size check
            // is skipped.
            final String msg = "Cannot compute total number of trend samples in the database";
            CoreProduct.logFault(msg, e);
            logSystemError(msg, e.getMessage());
            return;
        }

        // The limit comes from the max.trend.samples.limit property, defaulting to 20,000,000; a
        // total equal to the limit raises no alarm.
        long maxTrendSamplesLimit = CoreProduct.getLongProperty("max.trend.samples.limit", 20_000_000);
        if(trace.general)
            trace.info("Max trend samples limit: " + maxTrendSamplesLimit + ", current number of samples: " + totalSamples);

        if(totalSamples > maxTrendSamplesLimit)
        {
            // Alarm texts are looked up in the system locale's main resource bundle.
            PropertyResource langResource = new PropertyResource(LanguageManager.getSystemLocale(), "main");
            String shortText = langResource.lookup("excess_trend_samples_short_text");
            String longText = langResource.lookup("excess_trend_samples_long_text");
            logSystemError(shortText, longText);
        }
    }

    private void logSystemError(String shortText, String longText)
    {
        try
        {
            // The system error is attached to the $geo root node's dbid; if inserting it fails,
            // the failure is logged and reported as a critical message instead of being thrown.
            long geoRootDbid = RootDataSession.getRootSession().getExpectedNode("$geo").getDbid();
            EventRequestProcessor.systemError(2, shortText, longText, geoRootDbid);
        }
        catch (CoreEventManagerException e)
        {
            CoreProduct.logFault("Unable to insert system alarm for: " + longText, e);
            Core.criticalMessage(1004, "Cannot insert a system alarm", e.getMessage(), true);
        }
    }



    public String getName()
    {
        return "Trend Auto-Delete";
    }
}
