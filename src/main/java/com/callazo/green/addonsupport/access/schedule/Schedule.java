package com.callazo.green.addonsupport.access.schedule;

/**
 * A schedule of values of type T.
 */
public interface Schedule<T> {
    SchedulePriority<T> getPriority();

    ScheduleCategory<T> getCategory();
}
