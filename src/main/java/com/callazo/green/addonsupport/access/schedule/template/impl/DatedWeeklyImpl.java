package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.DatedWeekly;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleDatedWeekly;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * Implements DatedWeekly template schedules.  This controls access to the underlying nodes in the AccessorStore.
 */
public class DatedWeeklyImpl<T> extends ScheduleTemplateImpl<T> implements DatedWeekly<T> {

    /**
     * Instantiate an editable (i.e. not yet added) one
     * @param priority     The priority this will be added to when added to a schedule
     */
    public DatedWeeklyImpl(@NotNull SchedulePriorityImpl<T> priority) {
        // The editable strategy keeps start date, end date and days locally until the template is
        // added to the priority; nothing reaches a core node before then.
        super(new DatedWeeklyEditableStrategy<T>(priority));
    }

    /**
     * Instantiate an existing (i.e. readable) one based on a schedule node
     * @param context          The context that knows how to create underlying objects
     * @param schedule         The schedule this will be associated with
     * @param scheduleNode     The schedule node that is the base for this
     */
    public DatedWeeklyImpl(@NotNull Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreScheduleNode scheduleNode) {
        // An existing template reads from and writes to the given schedule node through the core
        // node strategy.
        super(new DatedWeeklyCoreNodeStrategy<T>(context, schedule, scheduleNode));
    }

    /**
     * Return the underlying strategy.
     */
    @NotNull
    @Override
    public DatedWeekly<T> getStrategy() {
        // The cast holds because both constructors install a strategy that implements DatedWeekly.
        return (DatedWeekly<T>)super.getStrategy();
    }

    /**
     * Double-dispatch method.  Force call to sub-class specific handler.
     */
    public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
        // Calls the dated weekly handler, so the handler sees the concrete template type instead
        // of the generic template.
        handler.handleDatedWeekly(this, args);
    }

    /**
     * Double-dispatch method.  Force call to sub-class specific handler.
     */
    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
        return handler.handleDatedWeekly(this, args);
    }

    /**
     * Returns the AccessorStore schedule for this template: a Dated Weekly implementation with the template info.
     *
     * @param catName      category name of the schedule to be set in the AccessorStore
     * @param priority     priority type of the schedule to be set in the AccessorStore
     * @return             a Dated Weekly Schedule with the dated weekly template
     */
    @NotNull
    @Override
    public Schedule makeScheduleForAdd(String catName, int priority) {
        // Reads dates and days through this object's strategy, so an editable template's locally
        // held values are what get copied into the new schedule.
        ScheduleDatedWeekly schDW = new ScheduleDatedWeekly(catName, priority);
        schDW.setStartDate(DateUtil.toCJDateContent(getStartDate()));
        schDW.setEndDate(DateUtil.toCJDateContent(getEndDate()));
        // The day set is encoded as one bit mask; an empty set gives a schedule with no operating
        // days.
        schDW.setBits(WeeklyStrategyHelper.convertToBits(getDaysOfWeek()));
        return schDW;
    }

    @NotNull
    @Override
    public SimpleDate getStartDate() {
        return getStrategy().getStartDate();
    }

    @NotNull
    @Override
    public SimpleDate getEndDate() {
        return getStrategy().getEndDate();
    }

    @Override
    public void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException {
        getStrategy().setStartDate(date);
    }

    @Override
    public void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException {
        getStrategy().setEndDate(date);
    }

    @Override
    public void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(daysOfWeekNums);
    }

    @Override
    public void setDaysOfWeek(@NotNull DayOfWeek... daysOfWeek) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(daysOfWeek);
    }

    @Override
    public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException {
        getStrategy().setDaysOfWeek(daysOfWeek);
    }

    @NotNull
    @Override
    public EnumSet<DayOfWeek> getDaysOfWeek() {
        return getStrategy().getDaysOfWeek();
    }
    /*-----------------------------------------------------------------------------------
     * Local helper classes
     *---------------------------------------------------------------------------------*/

    /**
     * Strategy for a schedule node based on the AccessorStore
     */
    private static class DatedWeeklyCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements DatedWeekly<T> {
        private DatedWeeklyCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> schedule,
                                            @NotNull CoreScheduleNode scheduleNode) {
            super(context, schedule, scheduleNode);
        }

        @Override
        public CoreScheduleDatedWeeklyNode getNode() {
            // The cast relies on this strategy only ever being built from a dated weekly node.
            return (CoreScheduleDatedWeeklyNode)super.getNode();
        }

        @Override
        public CoreScheduleDatedWeeklyNode getNodeForWrite() throws WritePrivilegeException {
            // Goes through the base write path, so a read-only context throws
            // WritePrivilegeException before any cast or change.
            return (CoreScheduleDatedWeeklyNode)super.getNodeForWrite();
        }

        @Override
        protected boolean updateToNextDay(Calendar calendar, boolean forward) {
            // Stepping to the next day has to honour both the node's date range and the chosen
            // weekdays, so both are passed to the helper.
            return DatedRangeStrategyHelper.updateToNextDay(getNode(), getDaysOfWeek(), forward, calendar);
        }

        @NotNull
        @Override
        public SimpleDate getStartDate()  {
            return DatedRangeStrategyHelper.getStartDate(getNode());
        }

        @NotNull
        @Override
        public SimpleDate getEndDate() {
            return DatedRangeStrategyHelper.getEndDate(getNode());
        }

        @Override
        public void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException {
            // Each setter asks for the node for write first, so a write without privilege fails
            // before the helper touches the node.
            DatedRangeStrategyHelper.setStartDate(getNodeForWrite(), date);
        }

        @Override
        public void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException {
            DatedRangeStrategyHelper.setEndDate(getNodeForWrite(), date);
        }

        /**
         * Sets the bit mask for the operations days
         *
         * @param daysOfWeekNums  int array representing each day of the week that must be set as an operation day
         * @throws WritePrivilegeException in case of writing operation to a read only schedule
         */
        @Override
        public void setDaysOfWeek(int... daysOfWeekNums) throws WritePrivilegeException {
            // Takes the node for write first, so a read-only schedule throws before the bit mask
            // changes.
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), daysOfWeekNums);
        }

        @Override
        public void setDaysOfWeek(@NotNull DayOfWeek... daysOfWeek) throws WritePrivilegeException {
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), daysOfWeek);
        }

        @Override
        public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) throws WritePrivilegeException {
            WeeklyStrategyHelper.setDaysOfWeek(getNodeForWrite(), daysOfWeek);
        }

        @NotNull
        @Override
        public EnumSet<DayOfWeek> getDaysOfWeek() {
            return WeeklyStrategyHelper.getDaysOfWeek(getNode());
        }
    }

    /**
     * Strategy for a template not yet added to a priority; the days of week are kept locally.
     */
    private static class DatedWeeklyEditableStrategy<T> extends DatedRangeImpl.DatedRangeEditableStrategy<T> implements DatedWeekly<T> {
        private DatedWeeklyEditableStrategy(@NotNull SchedulePriorityImpl<T> priority) {
            super(priority);
        }

        /**
         * Starts empty, so a template with no days set makes a schedule that runs on no day.
         */
        private final EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

        @Override
        public void setDaysOfWeek(int... daysOfWeekNums) {
            // ensureWrite runs before the local set changes, so a failed privilege check leaves
            // the days as they were.
            context.ensureWrite();
            WeeklyStrategyHelper.setDaysOfWeek(days, daysOfWeekNums);
        }

        @Override
        public void setDaysOfWeek(@NotNull DayOfWeek... daysOfWeek) {
            context.ensureWrite();
            WeeklyStrategyHelper.setDaysOfWeek(days, daysOfWeek);
        }

        @Override
        public void setDaysOfWeek(@NotNull Collection<DayOfWeek> daysOfWeek) {
            context.ensureWrite();
            WeeklyStrategyHelper.setDaysOfWeek(days, daysOfWeek);
        }

        @NotNull
        @Override
        public EnumSet<DayOfWeek> getDaysOfWeek() {
            // Goes through the helper rather than handing back the field, so callers do not get
            // this strategy's own set.
            return WeeklyStrategyHelper.getDaysOfWeek(days);
        }
    }
}
