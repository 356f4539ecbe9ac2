package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;

/**
 * A period of a schedule with a value of type T.
 */
public interface SchedulePeriod<T> {
    /**
     * Periods are kept in SortedSets, so implementations need an ordering consistent with equals.
     */
    SimpleTime getStartTime();

    ScheduleValue<T> getValue();

    SimpleTime getEndTime();
}
