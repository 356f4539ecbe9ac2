/*
 * Template for the days between a start date and an end date. Its bit 0x04 is bit 2, the range
 * kind. The two dates are set separately, and each setter throws WritePrivilegeException when the
 * change is not allowed.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import org.jetbrains.annotations.NotNull;

/**
 * A schedule template for a range of dates.
 */
@TemplateBit(0x04)
public interface DatedRange<T> extends ScheduleTemplate<T> {
    SimpleDate getStartDate();

    SimpleDate getEndDate();

    void setStartDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException;

    void setEndDate(@NotNull SimpleDate simpleDate) throws WritePrivilegeException;
}
