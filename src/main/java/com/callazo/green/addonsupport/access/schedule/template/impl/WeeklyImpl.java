/*
 * Represents a schedule template that applies on a chosen set of weekdays, forwarding every public
 * call to one of two strategies picked by the constructor. Built from a context, schedule and core
 * node, it reads and writes that node's day flags through WeeklyStrategyHelper. Built from a
 * priority parent, it keeps the days in an in-memory EnumSet until makeScheduleForAdd turns them
 * into a new ScheduleWeekly. The dispatch methods hand this object to a handler's weekly callback,
 * so handlers can pick behaviour by template kind.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.Weekly;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleWeekly;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class WeeklyImpl<T> extends ScheduleTemplateImpl<T> implements Weekly<T> {
    /**
     * The strategy is constructed as a raw type, which is what raises the unchecked warning
     * suppressed here.
     */
    @SuppressWarnings({"unchecked"})
    public WeeklyImpl(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode node) {
        super(new WeeklyCoreNodeStrategy(context, parent, node));
    }

    public WeeklyImpl(@NotNull SchedulePriorityImpl<T> parent) {
        super(new WeeklyEditableStrategy(parent));
    }

    /**
     * The cast holds because both constructors supply a nested strategy that implements Weekly.
     */
    @NotNull
    public Weekly<T> getStrategy() {
        return (Weekly<T>) super.getStrategy();
    }

    /**
     * Double dispatch: the handler's weekly-specific method receives this object together with the
     * extra arguments, unchanged.
     */
    public void dispatch(@NotNull ScheduleTemplateHandler scheduleTemplateHandler, Object... args) throws AbstractMethodError {
        scheduleTemplateHandler.handleWeekly(this, args);
    }

    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> scheduleTemplateHandlerResult, Object... args) throws AbstractMethodError {
        return scheduleTemplateHandlerResult.handleWeekly(this, args);
    }

    @NotNull
    public Schedule makeScheduleForAdd(String categoryName, int scheduleType) {
        // With the editable strategy and no days set, getDaysOfWeek throws
        // UnsupportedOperationException before anything is built.
        ScheduleWeekly result = new ScheduleWeekly(categoryName, scheduleType);
        // The bits string is a leading 0 and then one flag per day from Monday to Sunday, so
        // Monday and Friday give 01000100.
        result.setBits(WeeklyStrategyHelper.convertToBits(getDaysOfWeek()));
        return result;
    }

    public void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(daysOfWeekNums);
    }

    public void setDaysOfWeek(@NotNull DayOfWeek... days) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(days);
    }

    public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(daysOfWeek);
    }

    @NotNull
    public EnumSet<DayOfWeek> getDaysOfWeek() {
        return getStrategy().getDaysOfWeek();
    }

    /**
     * Reads go through getNode and writes through getNodeForWrite, so only the setters can raise
     * WritePrivilegeException. The casts expect the node passed in to be a CoreScheduleWeeklyNode.
     */
    private static class WeeklyCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements Weekly<T> {
        private WeeklyCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> scheduleImpl, @NotNull CoreScheduleNode coreNode) {
            super(context, scheduleImpl, coreNode);
        }

        @Override
        public CoreScheduleWeeklyNode getNode() {
            return (CoreScheduleWeeklyNode) super.getNode();
        }

        @Override
        public CoreScheduleWeeklyNode getNodeForWrite() throws WritePrivilegeException {
            return (CoreScheduleWeeklyNode) super.getNodeForWrite();
        }

        @Override
        protected boolean updateToNextDay(Calendar calendar, boolean forward) {
            // Reorders the arguments for the helper, which moves the calendar in place until the
            // node's weekday flags match.
            return WeeklyStrategyHelper.updateToNextDay(getNode(), forward, calendar);
        }

        public void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException {
            // The helper rewrites every day flag, so this replaces the stored days; an empty
            // argument leaves the node with no day flagged.
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), daysOfWeekNums);
        }

        public void setDaysOfWeek(@NotNull DayOfWeek... days) throws WritePrivilegeException {
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), days);
        }

        public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException {
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), daysOfWeek);
        }

        @NotNull
        public EnumSet<DayOfWeek> getDaysOfWeek() {
            return WeeklyStrategyHelper.getDaysOfWeek(getNode());
        }
    }

    private static class WeeklyEditableStrategy<T> extends EditableStrategy<T> implements Weekly<T> {
        /**
         * Final for the strategy's whole life; the helper clears and refills this same set in
         * place, and it stays empty until the first successful setter call.
         */
        private final EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

        private WeeklyEditableStrategy(@NotNull SchedulePriorityImpl<T> parent) {
            super(parent);
        }

        public void setDaysOfWeek(int... daysOfWeekNums) {
            context.ensureWrite();
            // Empty input is rejected before the helper clears the set, so a failed call keeps the
            // previous days.
            if (daysOfWeekNums.length == 0)
                throw new IllegalArgumentException("Cannot set days of week to the empty set");
            WeeklyStrategyHelper.setDaysOfWeek(days, daysOfWeekNums);
        }

        public void setDaysOfWeek(@NotNull DayOfWeek... days) {
            context.ensureWrite();
            if (days.length == 0)
                throw new IllegalArgumentException("Cannot set days of week to the empty set");
            WeeklyStrategyHelper.setDaysOfWeek(this.days, days);
        }

        public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) {
            context.ensureWrite();
            if (daysOfWeek.isEmpty())
                throw new IllegalArgumentException("Cannot set days of week to the empty set");
            WeeklyStrategyHelper.setDaysOfWeek(days, daysOfWeek);
        }

        @NotNull
        public EnumSet<DayOfWeek> getDaysOfWeek() {
            // An unset value is an error here rather than an empty result, which stops
            // makeScheduleForAdd from building a schedule with no days.
            if (days.isEmpty())
                throw new UnsupportedOperationException("Days of week have not been set");
            // Returns a copy, so callers cannot change the stored days by editing the result.
            return WeeklyStrategyHelper.getDaysOfWeek(days);
        }
    }

}
