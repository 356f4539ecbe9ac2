package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the schedules contained within a location.
 */
public interface Schedulable extends Aspect
{
    /**
     * @param category the type of schedules being requested
     * @return a list of the schedules contained within this location.
     */
    @NotNull <T> List<Schedule<T>> getSchedules(@NotNull ScheduleCategory<T> category);

    /**
     * Look up a schedule using its reference name.
     * @param lookup the reference name of the schedule you want.
     * @return the schedule with the specified reference name.
     * @throws UnresolvableException if this schedulable does not have the specified schedule.
     */
    @NotNull Schedule<?> lookupSchedule(String lookup) throws UnresolvableException;

    /**
     * Adds a new {@link Schedule} with the format specified by the passed in {@link ScheduleTemplate} and returns
     * the created {@link Schedule}.
     * @param template the {@link ScheduleTemplate} describes the {@link ScheduleCategory} and the fields of the
     *                 {@link Schedule} to be created.
     * @param <T> the entry type of the {@link Schedule} to create.
     * @return the created {@link Schedule}
     * @throws IllegalArgumentException when the new {@link Schedule} cannot be created
     * @throws WritePrivilegeException when write check for creating the new {@link Schedule} is rejected.
     */
    @NotNull
    <T> Schedule<T> addSchedule(@NotNull final ScheduleTemplate<T> template) throws IllegalArgumentException, WritePrivilegeException;

    /**
     * Removes the specified {@link Schedule}.
     * @param schedule the {@link Schedule} to remove.
     * @throws IllegalArgumentException when the {@link Schedule} cannot be removed
     * @throws WritePrivilegeException when write check for removing the {@link Schedule} is rejected.
     */
    void deleteSchedule(@NotNull final Schedule schedule) throws IllegalArgumentException, WritePrivilegeException;

    /**
     * @return a {@link List} of the schedule groups containing this {@link Schedulable}.
     */
    @NotNull List<Schedulable> getContainingScheduleGroups() ;
}
