/*
 * Holds the periods and description of one template kind, tied to its schedule, category and
 * priority. A period is built step by step: makePeriod gives a PeriodStart, from gives a
 * PeriodEnd, to gives a PeriodValue, and useValue yields the SchedulePeriod that addPeriod takes.
 * The dispatch methods hand the template to a handler method for its concrete kind, and changes
 * throw WritePrivilegeException.
 */
package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import java.util.Locale;
import java.util.SortedSet;
import org.jetbrains.annotations.NotNull;

/**
 * The template (weekly, dated, continuous, ...) of a schedule.
 */
public interface ScheduleTemplate<T> {
    Schedule<T> getSchedule();

    void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args);

    <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args);

    ScheduleCategory<T> getCategory();

    SchedulePriority<T> getPriority();

    String getDescription();

    String getDescription(@NotNull Locale locale);

    void setDescription(String desc) throws WritePrivilegeException;

    void addPeriod(@NotNull SchedulePeriod<T> newPeriod) throws WritePrivilegeException;

    void clearPeriods() throws WritePrivilegeException;

    void removePeriod(@NotNull SchedulePeriod<T> tSchedulePeriod) throws WritePrivilegeException;

    SortedSet<SchedulePeriod<T>> getPeriods();

    PeriodStart<T> makePeriod();
}
