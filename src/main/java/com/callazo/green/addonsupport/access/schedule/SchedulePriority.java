/*
 * Describes one priority level of a schedule by index and text, gives its default periods in
 * sorted order, and tells which template classes it accepts.
 */
package com.callazo.green.addonsupport.access.schedule;

import java.util.SortedSet;
import org.jetbrains.annotations.NotNull;

/**
 * A priority level of a schedule.
 */
public interface SchedulePriority<T> {
    int getIndex();

    boolean supportsTemplate(@NotNull Class<? extends ScheduleTemplate> schedClass);

    String getDescription();

    SortedSet<SchedulePeriod<T>> getDefaultPeriods();
}
