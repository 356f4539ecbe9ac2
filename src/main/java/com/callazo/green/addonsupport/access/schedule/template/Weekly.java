/*
 * Template for chosen days of every week. Its bit 0x01 is bit 0, the weekly kind. Days are set as
 * numbers, as DayOfWeek values or as a collection, and are read back as an EnumSet.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import java.util.Collection;
import java.util.EnumSet;
import org.jetbrains.annotations.NotNull;

/**
 * A weekly schedule template.
 */
@TemplateBit(0x01)
public interface Weekly<T> extends ScheduleTemplate<T> {
    void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException;

    void setDaysOfWeek(@NotNull DayOfWeek... days) throws WritePrivilegeException;

    void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException;

    EnumSet<DayOfWeek> getDaysOfWeek();
}
