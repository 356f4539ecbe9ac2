package com.callazo.green.report.engine.request;

import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.report.engine.Request;

/**
 * Lists the periods of the schedule in effect for a piece of equipment on a date (the target is
 * the effective schedules request's equipment/schedule pair).
 */
class EffectiveTransitionsSubRequest extends TransitionsSubRequest
{
    public EffectiveTransitionsSubRequest(Request parent)
    {
        super(parent);
    }

    protected DailyScheduleEntry getEntry(Object targetObject)
    {
        // Only targets from the effective schedules request carry a schedule entry. Any other
        // target gives null.
        if (targetObject instanceof EffectiveSchedulesRequest.EqSchedWrapper)
            return ((EffectiveSchedulesRequest.EqSchedWrapper) targetObject).getSched();
        return null;
    }
}
