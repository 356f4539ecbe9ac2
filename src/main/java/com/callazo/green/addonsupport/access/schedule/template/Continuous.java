/*
 * Template running from a start date and time to an end date and time with a single value. Its bit
 * 0x40 is bit 6, the continuous kind among the template kinds a priority allows.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import org.jetbrains.annotations.NotNull;

/**
 * A continuous schedule template (from a start to an end date and time).
 */
@TemplateBit(0x40)
public interface Continuous<T> extends ScheduleTemplate<T> {
    @NotNull
    SimpleTime getStartTime();

    @NotNull
    SimpleTime getEndTime();

    void setStartTime(@NotNull SimpleTime time) throws WritePrivilegeException;

    void setEndTime(@NotNull SimpleTime time) throws WritePrivilegeException;

    @NotNull
    ScheduleValue<T> getValue();

    T getRawValue();

    /**
     * The value can be set raw or already wrapped as a ScheduleValue, such as one from
     * ScheduleCategory.getValue. getRawValue reads it unwrapped and getValue reads it wrapped.
     */
    void setValue(@NotNull T newValue) throws WritePrivilegeException;

    void setValue(@NotNull ScheduleValue<T> newValue) throws WritePrivilegeException;

    /**
     * Each end of the template combines a date with a time, and each of the four parts has its own
     * setter, so moving both ends takes four calls.
     */
    @NotNull
    SimpleDate getStartDate();

    @NotNull
    SimpleDate getEndDate();

    void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException;

    void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException;
}
