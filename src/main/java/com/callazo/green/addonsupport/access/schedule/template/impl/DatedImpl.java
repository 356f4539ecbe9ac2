/*
 * Represents a schedule template that applies on days matched by a date rule, handing the work to
 * one of two strategies. One reads and writes the rule on a stored schedule date node. The other
 * keeps the rule in memory and fails on read until one is set. Handler dispatch goes to
 * handleDated, and makeScheduleForAdd builds a ScheduleDate that carries the current rule.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleDate;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class wraps a schedule and implements the Dated interface.
 */
public class DatedImpl<T> extends ScheduleTemplateImpl<T> implements Dated<T> {
    /**
     * Backed by an existing schedule node, so the rule and periods are read from and written to
     * that node.
     */
    public DatedImpl(@NotNull Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreScheduleNode node) {
        super(new DatedCoreNodeStrategy<T>(context, schedule, node));
    }

    /**
     * Template kept in memory for the given priority, with no date rule until setDateRule is
     * called.
     */
    public DatedImpl(@NotNull SchedulePriorityImpl<T> priority){
        super(new DatedEditableStrategy<T>(priority));
    }

    public DatedImpl() {
    }

    @Override
    @NotNull
    public Dated<T> getStrategy(){
        // The cast holds for both strategies built by the constructors above, since each
        // implements Dated.
        return (Dated<T>)super.getStrategy();
    }

    public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
        handler.handleDated(this, args);
    }

    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
        return handler.handleDated(this, args);
    }

    @Override
    @NotNull
    public Schedule makeScheduleForAdd(String catName, int priority) {
        ScheduleDate sched = new ScheduleDate(catName,priority);
        // With the in-memory strategy this throws UnsupportedOperationException if no date rule
        // has been set yet.
        sched.setDate(DateUtil.toCJDateContent(getDateRule()));
        return sched;
    }

    @Override
    @NotNull
    public DateRule getDateRule() {
       return getStrategy().getDateRule();
    }

    @Override
    public void setDateRule(@NotNull DateRule date) throws WritePrivilegeException {
        getStrategy().setDateRule(date);
    }

    private static class DatedCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements Dated<T> {
        private DatedCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> schedule, @NotNull CoreScheduleNode node) {
            super(context,schedule,node);
        }

        @Override
        public CoreScheduleDateNode getNode() {
            return (CoreScheduleDateNode)super.getNode();
        }

        @Override
        public CoreScheduleDateNode getNodeForWrite() throws WritePrivilegeException {
            return (CoreScheduleDateNode)super.getNodeForWrite();
        }

        @Override
        protected boolean updateToNextDay(Calendar from, boolean forward) {
            return DateUtil.updateToNextMatchDay(getDateRule(), forward, from);
        }

        @Override
        @NotNull
        public DateRule getDateRule() {
            // The rule is taken from the node's start date.
            return DatedRangeStrategyHelper.getStartDateRule(getNode());
        }

        @Override
        public void setDateRule(@NotNull DateRule date) throws WritePrivilegeException {
            // getNodeForWrite checks the caller's schedule-maintenance privileges at the
            // schedule's location before the start date is changed.
            DatedRangeStrategyHelper.setStartDate(getNodeForWrite(), date);
        }
    }

    static class DatedEditableStrategy<T> extends EditableStrategy<T> implements Dated<T> {
        /**
         * Stays null until setDateRule is called.
         */
        @Nullable
        private DateRule date;

        DatedEditableStrategy(@NotNull SchedulePriorityImpl<T> priority) {
            super(priority);
        }

        @Override
        @NotNull
        public DateRule getDateRule() {
            context.ensureRead();
            if( date == null ){
                throw new UnsupportedOperationException("Date rule has not been set");
            }
            return date;
        }

        @Override
        public void setDateRule(@NotNull DateRule date) {
            context.ensureWrite();
            this.date = date;
        }

    }
}
