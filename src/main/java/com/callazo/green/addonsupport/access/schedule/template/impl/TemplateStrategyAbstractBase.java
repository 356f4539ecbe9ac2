package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleCategoryImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePeriodImpl;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.common.CJTimeContent;

import java.util.Date;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for the strategy templates; general validation operations and ones needed before the template is added are
 * defined here.
 */
public abstract class TemplateStrategyAbstractBase<T> implements ScheduleTemplate<T> {
    @NotNull protected final Context context;
    @Nullable protected final ScheduleImpl<T> schedule;

    public TemplateStrategyAbstractBase(@NotNull Context context,
                                        @Nullable ScheduleImpl<T> schedule) {
        this.context = context;
        this.schedule = schedule;
    }

    /**
     * @return returns the schedule (null if not yet attached)
     */
    @Nullable
    @Override
    public final Schedule<T> getSchedule() {
        return schedule;
    }
    
    @NotNull public ScheduleCategoryImpl<T> getCategoryImpl() {
        return (ScheduleCategoryImpl<T>)getCategory();
    }

    /**
     * Does the work of inserting a new period
     * @param periods        set of periods to which the passed period should be inserted
     * @param newPeriod      new period to insert (note that it contains both values it will logically set and the
     *                       node that encodes it)
     * @return    the set of periods (updated with the new period, coalesced with adjacent equal-valued ones)
     * @throws IllegalArgumentException if the new period overlaps an existing one
     */
    @NotNull
    protected SortedSet<SchedulePeriod<T>> insertNewPeriod(@NotNull SortedSet<SchedulePeriod<T>> periods, @NotNull SchedulePeriodImpl<T> newPeriod) {
        SchedulePeriod<T> useNewPeriod = newPeriod;
        if (!periods.isEmpty()) {
            @Nullable SchedulePeriodImpl<T> previousPeriod = getPreviousPeriod(periods, newPeriod);
            @Nullable SchedulePeriodImpl<T> nextPeriod = getNextPeriod(periods, newPeriod);

            // A previous period ending at midnight runs to the end of the day, so any later period
            // overlaps it; otherwise it overlaps only when it ends after the new start.
            if (previousPeriod != null && (isMidnight(previousPeriod.getEndTime()) || previousPeriod.getEndTime().toDate().after(newPeriod.getStartTime().toDate())))
                throw new IllegalArgumentException("New period \"" + newPeriod.toString() + "\" overlaps existing period \"" + previousPeriod.toString() + "\"");

            // A next period overlaps when it starts before the new period ends (a new period ending
            // at midnight runs to the end of the day); ending and starting at the same time is allowed.
            if (nextPeriod != null && (isMidnight(newPeriod.getEndTime()) || nextPeriod.getStartTime().toDate().before(newPeriod.getEndTime().toDate())))
                throw new IllegalArgumentException("New period \"" + newPeriod.toString() + "\" overlaps existing period \"" + nextPeriod.toString() + "\"");

            // Values are compared by reference, so equal but separate value objects are not
            // merged.
            boolean coalesceWithPrevious = previousPeriod != null &&
                                            previousPeriod.getEndTime().equals(newPeriod.getStartTime()) &&
                                            previousPeriod.getRawValue() == newPeriod.getRawValue();
            boolean coalesceWithNext = nextPeriod != null &&
                                       nextPeriod.getStartTime().equals(newPeriod.getEndTime()) &&
                                       nextPeriod.getRawValue() == newPeriod.getRawValue();

            // if we are extending periods, we just need to construct a new period that starts at the earlier one and
            // ends at the later one; and remove the earlier/later one from the schedule.
            if (coalesceWithPrevious)
                periods.remove(previousPeriod);

            if (coalesceWithNext)
                periods.remove(nextPeriod);

            if (coalesceWithPrevious && coalesceWithNext) {
                // The merged period takes the new period's value, which matches both neighbours
                // when merged.
                useNewPeriod = new SchedulePeriodImpl<T>(previousPeriod.getStartTime(), nextPeriod.getEndTime(), newPeriod.getValueImpl());
            } else if (coalesceWithPrevious) {
                useNewPeriod = new SchedulePeriodImpl<T>(previousPeriod.getStartTime(), newPeriod.getEndTime(), newPeriod.getValueImpl());
            } else if (coalesceWithNext) {
                useNewPeriod = new SchedulePeriodImpl<T>(newPeriod.getStartTime(), nextPeriod.getEndTime(), newPeriod.getValueImpl());
            }
        }
        periods.add(useNewPeriod);
        return periods;
    }

    private boolean isMidnight(SimpleTime t) {
        return (t.getHour()==0 && t.getMinute()==0);
    }

    /**
     * Returns the previous period in time for a period based completely on the start time
     * @param periods        set of periods on this schedule in which to begin the search
     * @param period         the period for which one wishes to find the previous period
     * @return the SchedulePeriod object or null if none could be found
     */
    @Nullable
    protected SchedulePeriodImpl<T> getPreviousPeriod(@NotNull SortedSet<SchedulePeriod<T>> periods, @NotNull SchedulePeriodImpl<T> period) {
        // headSet holds entries strictly before the given period in the set's order, so last() is
        // the nearest earlier one.
        SortedSet<SchedulePeriod<T>> beforePeriods = periods.headSet(period);
        if (beforePeriods.isEmpty())
            return null;
        return (SchedulePeriodImpl<T>)beforePeriods.last();
    }

    /**
     * Returns the next period in time for a period based completely on the start time
     * @param periods        set of periods on this schedule in which to begin the search
     * @param period         the period for which one wishes to find the next period
     * @return the SchedulePeriod object or null if none could be found
     */
    @Nullable
    protected SchedulePeriodImpl<T> getNextPeriod(@NotNull SortedSet<SchedulePeriod<T>> periods, @NotNull SchedulePeriodImpl<T> period) {
        // tailSet includes an entry equal to the given period, so an equal existing period is
        // returned as the next one.
        SortedSet<SchedulePeriod<T>> afterPeriods = periods.tailSet(period);
        if (afterPeriods.isEmpty())
            return null;
        return (SchedulePeriodImpl<T>)afterPeriods.first();
    }

    /**
     * Does the work of removing an existing period
     * @param periods        set of periods from which the passed period should be removed
     * @param period         period to remove (equals used to find match)
     * @return  set of periods (which has been updated with the period removed)
     * @throws IllegalArgumentException if the period is not found
     */
    @NotNull
    protected SortedSet<SchedulePeriod<T>> removePeriod(@NotNull SortedSet<SchedulePeriod<T>> periods, @NotNull SchedulePeriod<T> period) {
        // Uses the set's own ordering to find the match; nothing is removed when no entry matches.
        if (periods.remove(period))
            return periods;
        throw new IllegalArgumentException("No matching period to remove for \"" + period.toString() + "\"");
    }

    /**
     * Utility method - gets the number of minutes for the supplied Date
     */
    protected int getMinutes(Date date) {
        // Counts minutes since midnight, for example 14:05 gives 845.
        return date.getHours()*60 + date.getMinutes();
    }

    /**
     * Utility method - gets the number of minutes for the supplied time content
     */
    protected int getMinutes(CJTimeContent tc) {
        return tc.hour*60 + tc.minute;
    }

}
