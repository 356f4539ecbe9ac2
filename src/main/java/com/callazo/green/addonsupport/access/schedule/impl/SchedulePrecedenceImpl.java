/*
 * Changes where a schedule ranks among other schedules by passing each request to the schedule's
 * CoreNodeStrategy. highest and lowest set an absolute position with a true or false flag. higher
 * and lower place the schedule relative to another schedule, which must report an equal priority.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.SchedulePrecedence;
import com.callazo.green.addonsupport.access.schedule.template.impl.CoreNodeStrategy;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import org.jetbrains.annotations.NotNull;

public class SchedulePrecedenceImpl implements SchedulePrecedence {

    private final ScheduleImpl schedule;

    public SchedulePrecedenceImpl(ScheduleImpl schedule) {
        this.schedule = schedule;
    }

    public void highest() throws WritePrivilegeException {
        schedule.getTemplateStrategy().setPrecedence(true);
    }

    public void lowest() throws WritePrivilegeException {
        schedule.getTemplateStrategy().setPrecedence(false);
    }

    public void higher(@NotNull Schedule otherSchedule) throws IllegalArgumentException, WritePrivilegeException {
        // Both schedules must report equal priorities. The other schedule is then cast to
        // ScheduleImpl, so any other Schedule implementation fails with ClassCastException.
        if ( !schedule.getPriority().equals(otherSchedule.getPriority()) )
            throw new IllegalArgumentException("The schedules do not have the same category/priority pair");
        CoreNodeStrategy otherStrategy = ((ScheduleImpl) otherSchedule).getTemplateStrategy();
        // Passing true here and false in lower is the only difference between the two methods.
        schedule.getTemplateStrategy().setPrecedenceFrom(otherStrategy, true);
    }

    public void lower(@NotNull Schedule otherSchedule) throws IllegalArgumentException, WritePrivilegeException {
        if ( !schedule.getPriority().equals(otherSchedule.getPriority()) )
            throw new IllegalArgumentException("The schedules do not have the same category/priority pair");
        CoreNodeStrategy otherStrategy = ((ScheduleImpl) otherSchedule).getTemplateStrategy();
        schedule.getTemplateStrategy().setPrecedenceFrom(otherStrategy, false);
    }
}
