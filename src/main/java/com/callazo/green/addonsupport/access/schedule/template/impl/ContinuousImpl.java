/*
 * Models a continuous schedule template, in which one value holds from a start date and time
 * through an end date and time, with no periods. Every public accessor delegates to a strategy
 * chosen by the constructor. One strategy reads and writes a stored core schedule node through
 * ContinuousStrategyHelper and DatedRangeStrategyHelper. The other keeps an unsaved copy in fields
 * tied to a priority. makeScheduleForAdd and addTransitionsToScheduleForAdd turn the template's
 * bounds and value into a ScheduleContinuous with a single transition at the start time, and the
 * period operations either throw or do nothing.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleValueImpl;
import com.callazo.green.addonsupport.access.schedule.template.Continuous;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleContinuous;

import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContinuousImpl<T> extends ScheduleTemplateImpl<T> implements Continuous<T> {
    /**
     * Wraps a schedule already stored as a core node: reads go to the node, and writes go through
     * getNodeForWrite, which may throw WritePrivilegeException.
     */
    public ContinuousImpl(@NotNull Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreScheduleNode node) {
        super(new ContinuousCoreNodeStrategy<T>(context, schedule, node));
    }

    /**
     * Builds a template that is not yet stored; its times and value stay null until set, and
     * reading them before then throws UnsupportedOperationException.
     */
    public ContinuousImpl(@NotNull SchedulePriorityImpl<T> priority) {
        super(new ContinuousEditableStrategy<T>(priority));
    }

    /**
     * Narrows the inherited strategy; the cast holds because each constructor passes a strategy
     * that implements Continuous.
     */
    @Override
    @NotNull
    public Continuous<T> getStrategy() {
        return (Continuous<T>)super.getStrategy();
    }

    /**
     * Double dispatch: selects the handler's continuous case and passes args through unchanged;
     * the result-returning overload below does the same.
     */
    public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
        handler.handleContinuous(this, args);
    }

    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
        return handler.handleContinuous(this, args);
    }

    /**
     * Copies all four bounds into the new schedule; on an editable template with any bound unset,
     * the matching getter throws before anything is returned.
     */
    @Override
    public @NotNull Schedule makeScheduleForAdd(String catName, int priority)
    {
        ScheduleContinuous sched = new ScheduleContinuous(catName, priority);
        sched.setStartDate(DateUtil.toCJDateContent(getStartDate()));
        sched.setStartTime(DateUtil.toCJTimeContent(getStartTime()));
        sched.setEndDate(DateUtil.toCJDateContent(getEndDate()));
        sched.setEndTime(DateUtil.toCJTimeContent(getEndTime()));
        return sched;
    }

    /**
     * Adds exactly one transition, at the start time, naming the value's core node by reference
     * name; a value without a node gives a null name. getValue must return a ScheduleValueImpl, or
     * the cast throws ClassCastException.
     */
    @Override
    protected void addTransitionsToScheduleForAdd(Schedule sched)
    {
        CoreNode valueNode = ((ScheduleValueImpl)getValue()).getNode();
        String valueString = valueNode == null ? null : valueNode.getReferenceName();
        CJTimeContent time = DateUtil.toCJTimeContent(getStartTime());
        sched.addTransition(new Schedule.Transition(time, valueString));
    }

    /**
     * A continuous template carries one value rather than periods, so adding, clearing and
     * removing periods all throw UnsupportedOperationException.
     */
    @Override
    public void addPeriod(@NotNull SchedulePeriod<T> newPeriod) {
        throw new UnsupportedOperationException("Cannot add period to a continuous form schedule template");
    }

    @Override
    public void clearPeriods() {
        throw new UnsupportedOperationException("Cannot clear periods on a continuous form schedule template");
    }

    @Override
    public void removePeriod(@NotNull SchedulePeriod<T> tSchedulePeriod) {
        throw new UnsupportedOperationException("Cannot remove period from a continuous form schedule template");
    }

    /**
     * There are no periods to reset, so this succeeds without writing anything.
     */
    @Override
    public void setPeriodsToDefault() throws WritePrivilegeException {
        // do nothing
    }

    @Override
    @NotNull
    public SortedSet<SchedulePeriod<T>> getPeriods() {
        // Returns a new empty set on each call, so changes a caller makes to it never reach the
        // template.
        return new TreeSet<SchedulePeriod<T>>();
    }

    @Override
    @NotNull
    public SimpleTime getStartTime() {
        return getStrategy().getStartTime();
    }

    @Override
    @NotNull
    public SimpleTime getEndTime() {
        return getStrategy().getEndTime();
    }

    @Override
    public void setStartTime(@NotNull SimpleTime time) throws WritePrivilegeException {
        getStrategy().setStartTime(time);
    }

    @Override
    public void setEndTime(@NotNull SimpleTime time) throws WritePrivilegeException {
        getStrategy().setEndTime(time);
    }

    @Override
    @NotNull
    public ScheduleValue<T> getValue() {
        return getStrategy().getValue();
    }

    @Override
    public T getRawValue() {
        return getStrategy().getRawValue();
    }

    @Override
    public void setValue(@NotNull T newValue) throws WritePrivilegeException {
        getStrategy().setValue(newValue);
    }

    @Override
    public void setValue(@NotNull ScheduleValue<T> newValue) throws WritePrivilegeException {
        getStrategy().setValue(newValue);
    }

    @Override
    @NotNull
    public SimpleDate getStartDate() {
        return getStrategy().getStartDate();
    }

    @Override
    @NotNull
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

    /**
     * Strategy over a stored schedule: times and value go through ContinuousStrategyHelper, dates
     * through DatedRangeStrategyHelper, all on the same node.
     */
    private static class ContinuousCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements Continuous<T> {
        private ContinuousCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreScheduleNode node) {
            super(context, schedule, node);
        }

        @Override
        public CoreScheduleContNode getNode() {
            return (CoreScheduleContNode)super.getNode();
        }

        @Override
        public CoreScheduleContNode getNodeForWrite() throws WritePrivilegeException {
            return (CoreScheduleContNode)super.getNodeForWrite();
        }

        @Override
        protected boolean updateToNextDay(Calendar from, boolean forward) {
            return false;
        }

        @Override
        public CoreNode getNextTransition(Calendar from, boolean forward) {
            // The helper moves from to the next boundary in the chosen direction as a side effect,
            // besides returning the value node for the crossed span.
            return ContinuousStrategyHelper.getNextTransition(getNode(), forward, from);
        }

        @Override
        public CoreNode getScheduleValueAt(CJDateContent date, CJTimeContent time) {
            return ContinuousStrategyHelper.getScheduleValueAt(getNode(), date, time);
        }

        @Override
        @NotNull
        public SimpleTime getStartTime() {
            return ContinuousStrategyHelper.getStartTime(getNode());
        }

        @Override
        @NotNull
        public SimpleTime getEndTime() {
            return ContinuousStrategyHelper.getEndTime(getNode());
        }

        @Override
        public void setStartTime(@NotNull SimpleTime time) throws WritePrivilegeException {
            ContinuousStrategyHelper.setStartTime(getNodeForWrite(), time);
        }

        @Override
        public void setEndTime(@NotNull SimpleTime time) throws WritePrivilegeException {
            ContinuousStrategyHelper.setEndTime(getNodeForWrite(), time);
        }

        @Override
        @NotNull
        public ScheduleValue<T> getValue() {
            // The stored value is the DEFINITION attribute of the node's first transition, wrapped
            // by the category into a ScheduleValue.
            return getCategory().makeValueImpl(ContinuousStrategyHelper.getValueNode(getNode()));
        }

        @Override
        public T getRawValue() {
            return getValue().getValue();
        }

        @Override
        public void setValue(@NotNull T newValue) throws WritePrivilegeException {
            // Converts the raw value to the category's ScheduleValue first, so the write path is
            // shared with the other overload.
            setValue(getCategory().getValue(newValue));
        }

        @Override
        public void setValue(@NotNull ScheduleValue<T> newValue) throws WritePrivilegeException {
            // Needs write access through getNodeForWrite before the helper overwrites the first
            // transition's DEFINITION.
            ContinuousStrategyHelper.setValue(getNodeForWrite(), newValue);
        }

        @Override
        @NotNull
        public SimpleDate getStartDate() {
            // Dates come from the dated-range helper, the same source the editable strategy's
            // parent class uses for its dates.
            return DatedRangeStrategyHelper.getStartDate(getNode());
        }

        @Override
        @NotNull
        public SimpleDate getEndDate() {
            return DatedRangeStrategyHelper.getEndDate(getNode());
        }

        @Override
        public void setStartDate(@NotNull SimpleDate date) throws WritePrivilegeException {
            DatedRangeStrategyHelper.setStartDate(getNodeForWrite(), date);
        }

        @Override
        public void setEndDate(@NotNull SimpleDate date) throws WritePrivilegeException {
            DatedRangeStrategyHelper.setEndDate(getNodeForWrite(), date);
        }
    }

    /**
     * Unsaved strategy: dates and the priority link come from DatedRangeEditableStrategy, and this
     * class adds the two times and the value as fields that stay null until set.
     */
    private static class ContinuousEditableStrategy<T> extends DatedRangeImpl.DatedRangeEditableStrategy<T> implements Continuous<T> {
        @Nullable
        private SimpleTime startTime;
        @Nullable
        private SimpleTime endTime;
        @Nullable
        private ScheduleValue<T> value;

        private ContinuousEditableStrategy(@NotNull SchedulePriorityImpl<T> priority) {
            super(priority);
        }

        @Override
        @NotNull
        public SimpleTime getStartTime() {
            // The read permission check runs before the unset check, so a caller without read
            // access gets that failure even when the field is null.
            context.ensureRead();
            if (startTime == null)
                throw new UnsupportedOperationException("Start time has not been set");
            return startTime;
        }

        @Override
        @NotNull
        public SimpleTime getEndTime() {
            context.ensureRead();
            if (endTime == null)
                throw new UnsupportedOperationException("End time has not been set");
            return endTime;
        }

        @Override
        public void setStartTime(@NotNull SimpleTime time) {
            // Stores the time as given; nothing checks it against endTime, so a start later than
            // the end is accepted here.
            context.ensureWrite();
            startTime = time;
        }

        @Override
        public void setEndTime(@NotNull SimpleTime time) {
            context.ensureWrite();
            endTime = time;
        }

        @Override
        @NotNull
        public ScheduleValue<T> getValue() {
            // Same order as the time getters: the read check comes first, then an unset value
            // throws UnsupportedOperationException.
            context.ensureRead();
            if (value == null)
                throw new UnsupportedOperationException("Value has not been set");
            return value;
        }

        @Override
        public T getRawValue() {
            return getValue().getValue();
        }

        @Override
        public void setValue(@NotNull T newValue) {
            // The category maps the raw value to its ScheduleValue, and the other overload then
            // runs the write check and stores it.
            setValue(getCategory().getValue(newValue));
        }

        @Override
        public void setValue(@NotNull ScheduleValue<T> newValue) {
            context.ensureWrite();
            value = newValue;
        }
    }
}
