package com.callazo.green.addonsupport.access.schedule;

import org.jetbrains.annotations.NotNull;

/**
 * A category of schedules with values of type T.
 */
public interface ScheduleCategory<T> {
    boolean isBoolean();

    boolean isMultiState();

    /**
     * Takes a value of the category's own type T.
     */
    ScheduleValue<T> getValue(@NotNull T value);

    String getReferenceName();
}
