package com.callazo.green.addonsupport.access.schedule;

/**
 * A scheduled value.
 */
public interface ScheduleValue<T> {
    /**
     * Generic in T, so a period's value type follows its schedule's category type.
     */
    T getValue();
}
