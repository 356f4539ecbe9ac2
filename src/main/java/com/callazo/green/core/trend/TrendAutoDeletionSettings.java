/*
 * Holds the trend auto-delete settings that init reads from the trend system settings node of a
 * data session: whether auto-delete is enabled, the next run time and the retention days. Until
 * init succeeds the defaults apply: disabled, time 0 and 30 days.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;

import java.util.Date;

class TrendAutoDeletionSettings
{
    private boolean autoDeleteEnabled = false;  //not enabled by default
    private long autoDeleteTime = 0;
    private int autoDeleteDays = 30;   //30 days by default
    private final static CJTrace trace = new CJTrace(TrendAutoDeletionSettings.class);

    /**
     * Reads enabled, time and days in that order; a failure partway leaves earlier fields updated
     * and later ones unchanged, and the exception propagates.
     */
    void init(CoreDataSession session) throws CJException
    {
        CoreNode root = session.getRoot();
        final CoreNode nodeTrendDeletion = root.evalToNode(RefName.TREND_SYSTEM_SETTINGS.toString());
        autoDeleteEnabled = getAutoDeleteEnabled(nodeTrendDeletion, RefName.TREND_SYSTEM_SETTINGS_AUTODELETE_ENABLED);
        autoDeleteTime = getAutoDeleteTime(nodeTrendDeletion, RefName.TREND_SYSTEM_SETTINGS_EXPIRATION_TIME);
        autoDeleteDays = getAutoDeleteDays(nodeTrendDeletion, RefName.TREND_SYSTEM_SETTINGS_EXPIRATION_DAYS);
        if (trace.general)
        {
            trace.info("AutoDelete time: " + new Date(autoDeleteTime));
        }
        if (trace.general)
        {
            trace.info("AutoDelete days: " + autoDeleteDays);
        }
        if (trace.general)
        {
            trace.info("AutoDelete enabled: " + autoDeleteEnabled);
        }
    }

    private long getAutoDeleteTime(CoreNode nodeParent, Constant strField) throws TrendHistorianServiceException
    {
        try
        {
            CJTimeContent timeContent = ((CoreTimeNode) nodeParent.getChild(strField)).getValue();
            Date time = timeContent.getTimeRelativeToNow();

            // a time that has already passed today moves to the same time tomorrow
            if (time.getTime() < System.currentTimeMillis())
            {
                // Adds a fixed 86,400,000 ms: with a setting of 02:00 read at 14:00, today's 02:00
                // is past, so the result is 02:00 tomorrow.
                time.setTime(time.getTime() + (24 * 60 * 60 * 1000));
            }

            return time.getTime();
        }
        catch (CJException ex)
        {
            // Wraps the CJException with a message prefix and keeps it as the cause; the other two
            // readers do the same.
            String msg = "Could not get trend auto-delete time: ";
            if (trace.general)
            {
                trace.error(msg, ex);
            }
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    private int getAutoDeleteDays(CoreNode nodeParent, Constant strField) throws TrendHistorianServiceException
    {
        try
        {
            // Reads the child as an integer node; the value is not range-checked, so zero or
            // negative days are kept as given.
            return nodeParent.getChild(strField).asInteger().getValue();
        }
        catch (CJException ex)
        {
            String msg = "Could not get trend auto-delete days: ";
            if (trace.general)
            {
                trace.error(msg, ex);
            }
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    private boolean getAutoDeleteEnabled(CoreNode nodeParent, Constant strField) throws TrendHistorianServiceException
    {
        try
        {
            // Reads the child as a boolean node.
            return nodeParent.getChild(strField).asBoolean().getValue();
        }
        catch (CJException ex)
        {
            String msg = "Could not get node auto-delete enable: ";
            if (trace.general)
            {
                trace.error(msg, ex);
            }
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Read by TrendAutoDeleteTimedEvent.run to decide whether to act and reschedule.
     */
    boolean isAutoDeleteEnabled()
    {
        return autoDeleteEnabled;
    }

    int getAutoDeleteDays()
    {
        return autoDeleteDays;
    }

    long getAutoDeleteTime()
    {
        // Epoch milliseconds computed by init, or 0 before init.
        return autoDeleteTime;
    }
}
