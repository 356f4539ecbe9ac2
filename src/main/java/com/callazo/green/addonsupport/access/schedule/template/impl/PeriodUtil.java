/*
 * Turns the time-ordered transitions of one daily schedule entry into a sorted set of periods,
 * each spanning from a transition that sets a value to the next transition that clears it. Time
 * values become hour/minute times, and value nodes become schedule values through the category.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleCategoryImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePeriodImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleValueImpl;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.SimpleTimeImpl;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.Transition;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * This class helps derive periods from schedules.
 */
public class PeriodUtil<T> {
    /**
     * Supplies makeValueImpl, which turns each transition's value node into the period's value.
     */
    private ScheduleCategoryImpl<T> category;

    public PeriodUtil(ScheduleCategoryImpl<T> category) {
        this.category = category;
    }

    // Builds periods from consecutive transitions; a period still open after the last transition runs to the end
    // of the day.
    @NotNull
    public SortedSet<SchedulePeriod<T>> getPeriods(DailyScheduleEntry entry) {
        List<Transition> transitions = entry.getTransitions();

        SortedSet<SchedulePeriod<T>> periods = new TreeSet<SchedulePeriod<T>>();
        Transition periodStart = null;
        // A transition with a previous value closes the open period at its own time, and one with
        // a value then opens a new period. So a single transition can do both. For example, 480
        // (value A) then 1020 (previous A) gives A from 08:00 to 17:00.
        for (Transition transition : transitions) {
            if (periodStart != null && transition.getPrevValue() != null) {
                // the two values should agree (or else the transition isn't being set right)
                assert (periodStart.getValue() == transition.getPrevValue());
                periods.add(new SchedulePeriodImpl<T>(toST(periodStart.getTime()), toST(transition.getTime()), toVal(transition.getPrevValue())));
                periodStart = null;
            }
            if (periodStart == null && transition.getValue() != null)
                periodStart = transition;
        }
        if (periodStart != null) {
            periods.add(new SchedulePeriodImpl<T>(toST(periodStart.getTime()), toEndOfDay(), toVal(periodStart.getValue())));
        }

        return periods;
    }


    @NotNull
    private SimpleTime toEndOfDay() {
        // Midnight marks the end of the day; insertNewPeriod also treats a period ending at
        // midnight as running to the end of the day.
        return new SimpleTimeImpl(0, 0, 0, 0);
    }

    @NotNull
    private SimpleTime toST(int time) {
        // The time is minutes past midnight, so 545 becomes hour 9, minute 5.
        return new SimpleTimeImpl(time / 60, time % 60, 0, 0);
    }

    @NotNull
    protected ScheduleValueImpl<T> toVal(CoreNode valueNode) {
        return category.makeValueImpl(valueNode);
    }
}
