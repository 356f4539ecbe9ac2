/*
 * Represents a schedule template matched by a date rule together with a week rule, forwarding each
 * call to one of two strategies chosen by the constructor. With a context, schedule and core node,
 * it reads and writes a wildcard node through WildcardStrategyHelper. With a priority parent, it
 * holds the week rule and number in fields of a strategy that extends
 * DatedImpl.DatedEditableStrategy. makeScheduleForAdd turns the current date rule and week setting
 * into a new ScheduleWildcard, and dispatch routes this object to a handler's wildcard callback.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleWildcard;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public class WildcardImpl<T> extends ScheduleTemplateImpl<T> implements Wildcard<T> {
    /**
     * The strategy is constructed as a raw type, which raises the unchecked warning suppressed
     * here.
     */
    @SuppressWarnings({"unchecked"})
    public WildcardImpl(@NotNull Context context, @NotNull ScheduleImpl<T> parent, @NotNull CoreScheduleNode node) {
        super(new WildcardCoreNodeStrategy(context, parent, node));
    }

    public WildcardImpl(@NotNull SchedulePriorityImpl<T> parent) {
        super(new WildcardEditableStrategy(parent));
    }

    /**
     * The cast holds because both constructors supply a nested strategy that implements Wildcard.
     */
    @NotNull
    public Wildcard<T> getStrategy() {
        return (Wildcard<T>) super.getStrategy();
    }

    public void dispatch(@NotNull ScheduleTemplateHandler scheduleTemplateHandler, Object... args) throws AbstractMethodError {
        scheduleTemplateHandler.handleWildcard(this, args);
    }

    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> scheduleTemplateHandlerResult, Object... args) throws AbstractMethodError {
        return scheduleTemplateHandlerResult.handleWildcard(this, args);
    }

    @NotNull
    public Schedule makeScheduleForAdd(String categoryName, int scheduleType) {
        // The date rule is converted by DateUtil.toCJDateContent, and the week code from
        // getWeekAndRuleInt is stored as its decimal string.
        ScheduleWildcard result = new ScheduleWildcard(categoryName, scheduleType);
        result.setWildCardDate(DateUtil.toCJDateContent(getDateRule()));
        result.setWeek(String.valueOf(getWeekAndRuleInt()));
        return result;
    }

    /**
     * Encodes ANY as 0, LAST as 6, SECOND_TO_LAST as 7, THIRD_TO_LAST as 8 and FOURTH_TO_LAST as
     * 9; any other rule, such as FIXED, yields the week number itself. The editable strategy only
     * accepts week numbers 1 to 5, so fixed weeks never clash with those codes: setWeekNumber(3)
     * gives "3" and setSecondToLastWeek gives "7".
     */
    private int getWeekAndRuleInt() {
        WeekRule ruleWeek = getWeekRule();
        if (ruleWeek == WeekRule.ANY)
            return 0;
        if (ruleWeek == WeekRule.LAST)
            return 6;
        if (ruleWeek == WeekRule.SECOND_TO_LAST)
            return 7;
        if (ruleWeek == WeekRule.THIRD_TO_LAST)
            return 8;
        if (ruleWeek == WeekRule.FOURTH_TO_LAST)
            return 9;
        // With the editable strategy, this throws UnsupportedOperationException unless the rule is
        // FIXED.
        return getWeekNumber();
    }

    @NotNull
    public WeekRule getWeekRule() {
        return getStrategy().getWeekRule();
    }

    public int getWeekNumber() {
        return getStrategy().getWeekNumber();
    }

    public void setWeekNumber(int weekNum) throws WritePrivilegeException {
        getStrategy().setWeekNumber(weekNum);
    }

    public void setAnyWeek() throws WritePrivilegeException {
        getStrategy().setAnyWeek();
    }

    public void setLastWeek() throws WritePrivilegeException {
        getStrategy().setLastWeek();
    }

    public void setSecondToLastWeek() throws WritePrivilegeException {
        getStrategy().setSecondToLastWeek();
    }

    public void setThirdToLastWeek() throws WritePrivilegeException {
        getStrategy().setThirdToLastWeek();
    }

    public void setFourthToLastWeek() throws WritePrivilegeException {
        getStrategy().setFourthToLastWeek();
    }

    @NotNull
    public DateRule getDateRule() {
        return getStrategy().getDateRule();
    }

    public void setDateRule(@NotNull DateRule date) throws WritePrivilegeException {
        getStrategy().setDateRule(date);
    }

    /**
     * Keeps no state of its own: the week and date values live on the CoreScheduleWildcardNode and
     * are converted by WildcardStrategyHelper. Writes go through getNodeForWrite, so only the
     * setters can raise WritePrivilegeException.
     */
    private static class WildcardCoreNodeStrategy<T> extends CoreNodeStrategy<T> implements Wildcard<T> {
        private WildcardCoreNodeStrategy(@NotNull Context context, @NotNull ScheduleImpl<T> scheduleImpl, @NotNull CoreScheduleNode coreNode) {
            super(context, scheduleImpl, coreNode);
        }

        @Override
        public CoreScheduleWildcardNode getNode() {
            return (CoreScheduleWildcardNode) super.getNode();
        }

        @Override
        public CoreScheduleWildcardNode getNodeForWrite() throws WritePrivilegeException {
            return (CoreScheduleWildcardNode) super.getNodeForWrite();
        }

        @Override
        protected boolean updateToNextDay(Calendar calendar, boolean forward) {
            return WildcardStrategyHelper.updateToNextDay(getNode(), forward, calendar);
        }

        @NotNull
        public WeekRule getWeekRule() {
            return WildcardStrategyHelper.getWeekRule(getNode());
        }

        public int getWeekNumber() {
            return WildcardStrategyHelper.getWeekNumber(getNode());
        }

        public void setWeekNumber(int weekNum) throws WritePrivilegeException {
            // Unlike the editable strategy, no 1 to 5 range check happens before the value reaches
            // the helper.
            WildcardStrategyHelper.setWeekNumber(getNodeForWrite(), weekNum);
        }

        public void setAnyWeek() throws WritePrivilegeException {
            WildcardStrategyHelper.setWeekRule(getNodeForWrite(), WeekRule.ANY);
        }

        public void setLastWeek() throws WritePrivilegeException {
            WildcardStrategyHelper.setWeekRule(getNodeForWrite(), WeekRule.LAST);
        }

        public void setSecondToLastWeek() throws WritePrivilegeException {
            WildcardStrategyHelper.setWeekRule(getNodeForWrite(), WeekRule.SECOND_TO_LAST);
        }

        public void setThirdToLastWeek() throws WritePrivilegeException {
            WildcardStrategyHelper.setWeekRule(getNodeForWrite(), WeekRule.THIRD_TO_LAST);
        }

        public void setFourthToLastWeek() throws WritePrivilegeException {
            WildcardStrategyHelper.setWeekRule(getNodeForWrite(), WeekRule.FOURTH_TO_LAST);
        }

        @NotNull
        public DateRule getDateRule() {
            return WildcardStrategyHelper.getDate(getNode());
        }

        public void setDateRule(@NotNull DateRule date) throws WritePrivilegeException {
            WildcardStrategyHelper.setDate(getNodeForWrite(), date);
        }
    }

    /**
     * Holds the week setting in two fields: weekRule, which starts as ANY, and weekNum, which is
     * readable only while the rule is FIXED.
     */
    private static class WildcardEditableStrategy<T> extends DatedImpl.DatedEditableStrategy<T> implements Wildcard<T> {
        @NotNull
        private WeekRule weekRule = WeekRule.ANY;
        /**
         * Starts at 0 and keeps its last value when another rule is chosen, but it is exposed only
         * under FIXED, and only setWeekNumber sets that rule.
         */
        private int weekNum;

        private WildcardEditableStrategy(@NotNull SchedulePriorityImpl<T> parent) {
            super(parent);
        }

        @NotNull
        public WeekRule getWeekRule() {
            context.ensureRead();
            return weekRule;
        }

        public int getWeekNumber() {
            context.ensureRead();
            // Prevents a default or stale number from leaking out; for example, after
            // setWeekNumber(2) and then setLastWeek, the stored 2 stays hidden.
            if (weekRule != WeekRule.FIXED)
                throw new UnsupportedOperationException("Cannot call getWeekNumber if week has a rule other than FIXED");
            return weekNum;
        }

        public void setWeekNumber(int weekNum) {
            context.ensureWrite();
            // The range is checked before any field changes, so a rejected value such as 0 or 6
            // leaves both the rule and the number as they were.
            if (weekNum < 1 || weekNum > 5)
                throw new IllegalArgumentException("Invalid week \"" + weekNum + "\": only weeks between 1 and 5 (inclusive) are supported");
            weekRule = WeekRule.FIXED;
            this.weekNum = weekNum;
        }

        public void setAnyWeek() {
            context.ensureWrite();
            // Only the rule changes here; weekNum is kept but stays unreadable until setWeekNumber
            // overwrites it.
            weekRule = WeekRule.ANY;
        }

        public void setLastWeek() {
            context.ensureWrite();
            weekRule = WeekRule.LAST;
        }

        public void setSecondToLastWeek() {
            context.ensureWrite();
            weekRule = WeekRule.SECOND_TO_LAST;
        }

        public void setThirdToLastWeek() {
            context.ensureWrite();
            weekRule = WeekRule.THIRD_TO_LAST;
        }

        public void setFourthToLastWeek() {
            context.ensureWrite();
            weekRule = WeekRule.FOURTH_TO_LAST;
        }
    }
}
