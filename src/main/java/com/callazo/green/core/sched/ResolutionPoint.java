package com.callazo.green.core.sched;

import java.util.List;

/**
 * What the schedule resolution manager keeps for one node of the tree: the schedules that apply
 * there (ordered, own and inherited) and, once a resolver has worked on them, the resolved
 * schedule data it produced for devices at that point (null until then).
 */
public class ResolutionPoint
{
    public List applicableSchedules;
    /**
     * Null until a resolver has produced data for this node. Both fields are public and may be
     * replaced.
     */
    public Object resolvedSchedules;

    public ResolutionPoint(List applicableSchedules, Object resolvedSchedules)
    {
        this.applicableSchedules = applicableSchedules;
        this.resolvedSchedules = resolvedSchedules;
    }
}
