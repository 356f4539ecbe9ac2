package com.callazo.green.core.services;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.Date;

/**
 * Deletes expired schedules once a day at the time set in the system settings
 * ({@value #CONFIG_PATH}: autoDeleteEnable, deletionTime), like the alarm auto-deletion.
 * A change of those settings calls {@link #reloadTime()}.
 */
public class DeleteExpiredSchedules
{
    private static final CJTrace trace = new CJTrace(DeleteExpiredSchedules.class);

    public static final String CONFIG_PATH = "/trees/config/system/scheduleDeletion";

    private static final TimedEvent event = new TimedEvent()
    {
        public void run()
        {
            if (trace.general)
                trace.info("Deleting expired schedules: " + new Date(System.currentTimeMillis()));
            ScheduleUtility.deleteAllExpiredSchedules();
            // Each run schedules the next one a day later, so the daily cycle continues without
            // another reloadTime call.
            rescheduleInDays(1);
        }

        public String getName()
        {
            return "Delete Expired Schedules";
        }
    };

    private DeleteExpiredSchedules()
    {
    }

    public static void start()
    {
        reloadTime();
    }

    public static void stop()
    {
        event.unschedule();
    }

    /**
     * Reads the settings again and schedules the next run; with auto-deletion off, or settings
     * that cannot be read, nothing is scheduled.
     */
    public static void reloadTime()
    {
        // Cancels any pending run first, so a settings change does not leave the old run in place;
        // when deletion is off, nothing replaces it.
        event.unschedule();
        // The session is closed on every path, including the early return when deletion is
        // disabled.
        try (CoreDataSession session = CoreDataSession.open(1))
        {
            CoreNode settings = session.getRoot().evalToNode(CONFIG_PATH);
            boolean enabled = settings.getChild("autoDeleteEnable").getBooleanAttribute(CoreNode.VALUE);
            if (trace.detail)
                trace.info("Expired schedule deletion enabled: " + enabled);
            if (!enabled)
                return;

            CoreTimeNode timeNode = (CoreTimeNode) settings.getChild("deletionTime");
            Date time = timeNode.getValue().getTimeRelativeToNow();
            // A time of day already past today means tomorrow.
            if (time.getTime() < System.currentTimeMillis())
                time.setTime(time.getTime() + 24L * 3600000L);
            // A time already past was moved ahead by a fixed 86,400,000 ms (24 × 3,600,000), not
            // by a calendar day.
            event.schedule(time);
        }
        catch (CJException e)
        {
            // A missing or unreadable setting leaves the deletion unscheduled until reloadTime is
            // called again.
            if (trace.general)
                trace.error("Expired schedule deletion is not scheduled; cannot read " + CONFIG_PATH, e);
        }
    }
}
