package com.callazo.green.core.event;

import java.util.List;

/**
 * Told about changes of alarm/event records (registered with
 * {@link CoreEventRecordManager#registerRangeListener}).
 */
public interface EventRangeListener
{
    /**
     * @param changes the {@link EventChangeNotification}s of one batch of changes
     */
    void changedRecords(List changes);
}
