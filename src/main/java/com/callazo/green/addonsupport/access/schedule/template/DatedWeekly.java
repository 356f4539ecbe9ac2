/*
 * Template for chosen days of the week between a start date and an end date. Its bit 0x80 is bit
 * 7, the dated weekly kind among the template kinds a priority allows.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import java.util.Collection;
import java.util.EnumSet;
import org.jetbrains.annotations.NotNull;

/**
 * A weekly schedule template within a range of dates.
 */
@TemplateBit(0x80)
public interface DatedWeekly<T> extends ScheduleTemplate<T> {
    SimpleDate getStartDate();

    SimpleDate getEndDate();

    void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException;

    void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException;

    /**
     * Days can be given as numbers, as DayOfWeek values or as a collection. getDaysOfWeek reports
     * them as an EnumSet, so they come in DayOfWeek declaration order with no duplicates.
     */
    void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException;

    void setDaysOfWeek(@NotNull DayOfWeek... daysOfWeek) throws WritePrivilegeException;

    void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException;

    EnumSet<DayOfWeek> getDaysOfWeek();
}
