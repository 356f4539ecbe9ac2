/*
 * Base for schedule templates; it passes almost every read and edit to the
 * TemplateStrategyAbstractBase it holds for its lifetime. Subclasses supply makeScheduleForAdd,
 * and getScheduleForAdd then fills that core Schedule with the template's description and a
 * transition list derived from its sorted periods. Looking up the value at a date and time, or a
 * neighbouring period, needs the strategy to be a CoreNodeStrategy. The resulting core value nodes
 * are converted through the category's makeValueImpl.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.ScheduleView;
import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.schedule.template.impl.CoreNodeStrategy;
import com.callazo.green.addonsupport.access.schedule.template.impl.TemplateStrategyAbstractBase;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.SimpleTimeImpl;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.Schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ScheduleTemplateImpl<T> implements ScheduleTemplate<T> {
    @NotNull
    protected final TemplateStrategyAbstractBase<T> strategy;

    public ScheduleTemplateImpl(@NotNull TemplateStrategyAbstractBase<T> strategy) {
        this.strategy = strategy;
    }

    public ScheduleTemplateImpl() {
        strategy = null;
    }

    /**
     * Returns the strategy itself, which also implements ScheduleTemplate; all the delegating
     * methods below go through it.
     */
    @NotNull
    public ScheduleTemplate<T> getStrategy() {
        return strategy;
    }

    /**
     * @param catName should be a valid core node reference name of a schedule category node
     * @param priorityIndex should be a valid index into the category's priorities
     * @return A new core schedule object
     */
    @NotNull
    protected abstract Schedule makeScheduleForAdd(String catName, int priorityIndex);

    @NotNull
    public Schedule getScheduleForAdd() {
        String catName = getCategory().getReferenceName();
        int priority = getPriority().getIndex();
        Schedule sched = makeScheduleForAdd(catName, priority);
        sched.setDescription(getDescription());
        addTransitionsToScheduleForAdd(sched);
        return sched;
    }

    protected void addTransitionsToScheduleForAdd(Schedule sched) {
        // Turns periods into transitions, with null values marking unscheduled time. Example with
        // periods 8:00–12:00 and 13:00–17:00: null at 0:00, value at 8:00, null at 12:00, value at
        // 13:00, then null at 17:00. A period that starts exactly where the previous one ended
        // adds no gap transition, and a last period ending at hour 0 minute 0 adds no closing one.
        SortedSet<SchedulePeriod<T>> periods = getPeriods();
        if ( periods.isEmpty() )
            throw new UnsupportedOperationException("No periods have been defined");
        SimpleTime lastEnd = new SimpleTimeImpl(0,0,0,0);
        for ( SchedulePeriod<T> period : periods ) {
            if ( !lastEnd.equals(period.getStartTime()) ) {
                // gap before this period: fill it with an empty transition
                sched.addTransition(new Schedule.Transition(DateUtil.toCJTimeContent(lastEnd), null));
            }
            // The value is cast to ScheduleValueImpl to reach its node. A null node yields a null
            // reference name, the same as a gap.
            CoreNode valueNode = ((ScheduleValueImpl<T>) period.getValue()).getNode();
            CJTimeContent time = DateUtil.toCJTimeContent(period.getStartTime());
            sched.addTransition(new Schedule.Transition(time, valueNode == null ? null : valueNode.getReferenceName()));
            lastEnd = period.getEndTime();
        }
        if ( lastEnd.getHour() != 0 || lastEnd.getMinute() != 0) {
            // last period ends before midnight: close it with an empty transition
            sched.addTransition(new Schedule.Transition(DateUtil.toCJTimeContent(lastEnd), null));
        }
    }

    @NotNull
    public ScheduleCategory<T> getCategory() {
        return getStrategy().getCategory();
    }

    @NotNull
    public SchedulePriority<T> getPriority() {
        return getStrategy().getPriority();
    }

    @Nullable
    public com.callazo.green.addonsupport.access.schedule.Schedule<T> getSchedule() {
        return getStrategy().getSchedule();
    }

    @NotNull
    public String getDescription() {
        return getStrategy().getDescription();
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return getStrategy().getDescription(locale);
    }

    public void setDescription(String desc) throws WritePrivilegeException {
        getStrategy().setDescription(desc);
    }

    public void addPeriod(@NotNull SchedulePeriod<T> newPeriod) throws WritePrivilegeException {
        getStrategy().addPeriod(newPeriod);
    }

    public void clearPeriods() throws WritePrivilegeException {
        getStrategy().clearPeriods();
    }

    public void removePeriod(@NotNull SchedulePeriod<T> tSchedulePeriod) throws WritePrivilegeException {
        getStrategy().removePeriod(tSchedulePeriod);
    }

    @NotNull
    public SortedSet<SchedulePeriod<T>> getPeriods() {
        return getStrategy().getPeriods();
    }

    @NotNull
    public PeriodStart<T> makePeriod() {
        return getStrategy().makePeriod();
    }

    public void setPeriodsToDefault() throws WritePrivilegeException {
        // Because the periods are cleared first, a WritePrivilegeException raised while adding
        // leaves only the default periods added before it.
        clearPeriods();
        for ( SchedulePeriod<T> period : getPriority().getDefaultPeriods() ) {
            addPeriod(period);
        }
    }

    @NotNull
    public ScheduleView<T> getView(@NotNull Date dateTime) {
        return new ScheduleViewImpl<T>(this, dateTime);
    }

    /**
     * A strategy of another type fails the cast and is reported as UnsupportedOperationException.
     */
    private CoreNodeStrategy getCoreNodeStrategy() {
        try {
            return (CoreNodeStrategy) strategy;
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException("Only realized schedules implement a ScheduleView.  The API should not expose this issue!");
        }
    }
    
    public ScheduleValue<T> getScheduleValueAt(CJDateContent date, CJTimeContent time) {
        CoreNode node = getCoreNodeStrategy().getScheduleValueAt(date, time);
        return strategy.getCategoryImpl().makeValueImpl(node);
    }

    public ScheduleViewPeriodImpl<T> getNextPeriod(Calendar from) {
        // The clone keeps the caller's Calendar out of getNextTransition. The copy it receives
        // becomes the period's end, with from as its start.
        Calendar to = (Calendar) from.clone();
        CoreNode valueNode = getCoreNodeStrategy().getNextTransition(to, true);
        ScheduleValueImpl<T> value = strategy.getCategoryImpl().makeValueImpl(valueNode);
        return new ScheduleViewPeriodImpl<T>(from, to, value);
    }

    public ScheduleViewPeriodImpl<T> getPreviousPeriod(Calendar from) {
        // When searching backwards, the copy becomes the period's start and from becomes its end,
        // so the period still runs forward in time.
        Calendar to = (Calendar) from.clone();
        CoreNode valueNode = getCoreNodeStrategy().getNextTransition(to, false);
        ScheduleValueImpl<T> value = strategy.getCategoryImpl().makeValueImpl(valueNode);
        return new ScheduleViewPeriodImpl<T>(to, from, value);
    }
}
