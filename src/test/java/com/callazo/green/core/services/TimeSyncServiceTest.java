/*
 * Checks that setting the autotimesyncenable flag in the system configuration tree and committing
 * schedules a timed event named TimeSync Devices. A TimedEvent listener that records only schedule
 * calls is registered around the writable session and removed in a finally block, so it sees no
 * events from elsewhere afterwards. TimeSyncService is stopped in teardown before the test system
 * is left.
 */
package com.callazo.green.core.services;

import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Turning the daily time synchronization on in the system settings schedules it. */
class TimeSyncServiceTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("timesync1");
        CoreDatabaseServer.open("timesync1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        TimeSyncService.stop();
        CoreTestSystems.leave();
    }

    @Test
    void enablingSchedulesTheDailySync() throws Exception
    {
        List<String> scheduled = new ArrayList<>();
        TimedEvent.Listener listener = new TimedEvent.Listener()
        {
            // Only schedule calls are recorded; reschedule, unschedule and the execute hooks are
            // ignored.
            public void schedule(TimedEvent event) { scheduled.add(event.getName()); }
            public void reschedule(TimedEvent event) { }
            public void unschedule(TimedEvent event) { }
            public void preExecute(TimedEvent event) { }
            public void postExecute(TimedEvent event) { }
        };
        TimedEvent.addListener(listener);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode enable = session.getExpectedNode("/trees/config/system/timesync/autotimesyncenable");
            ((CoreBooleanNode) enable).setValue(true);
            // Scheduling must have happened by the time commit returns and the listener is
            // removed, because the assertion runs at once with no waiting.
            session.commit();
        }
        finally
        {
            TimedEvent.removeListener(listener);
        }
        // Exactly one scheduled event, so enabling the flag scheduled nothing else alongside it.
        assertEquals(List.of("TimeSync Devices"), scheduled);
    }
}
