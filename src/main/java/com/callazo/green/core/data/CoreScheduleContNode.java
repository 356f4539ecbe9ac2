/*
 * Models a continuous schedule whose four child date and time nodes are fetched once and then
 * cached in fields. Every accessor and output method calls loadScheduleData first, so callers need
 * no set-up order. getEffectiveTransitions takes the parent's transitions and trims them to the
 * date range. On the start and end days it also cuts them at the start and end times.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.sched.Transition;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Continuous schedule: in effect from a start date and time to an end date and time (children
 * "startdate", "starttime", "enddate", "endtime"). On the start day it begins at the start time,
 * on the end day it stops at the end time, and in between it is in effect all day.
 */
public class CoreScheduleContNode extends CoreScheduleNode implements DatedSchedule
{
    /**
     * Cached child nodes, null until loadScheduleData first runs.
     */
    private CoreDateNode startDate;
    private CoreDateNode endDate;
    private CoreTimeNode startTime;
    private CoreTimeNode endTime;

    public CoreScheduleContNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void loadScheduleData()
    {
        // Only startDate is tested, so all four children are fetched together on the first call
        // and reused on every later call.
        if (startDate == null)
        {
            startDate = (CoreDateNode) getExpectedChild("startdate");
            startTime = (CoreTimeNode) getExpectedChild("starttime");
            endDate = (CoreDateNode) getExpectedChild("enddate");
            endTime = (CoreTimeNode) getExpectedChild("endtime");
        }
    }

    @Override
    public CJDateContent getStartDate() throws CJDataValueException
    {
        // Loading before each access is needed because the cached fields start out null.
        loadScheduleData();
        return startDate.getValue();
    }

    @Override
    public CJDateContent getEndDate() throws CJDataValueException
    {
        loadScheduleData();
        return endDate.getValue();
    }

    @Override
    public void setStartDate(CJDateContent date)
    {
        loadScheduleData();
        startDate.setValue(date);
    }

    @Override
    public void setEndDate(CJDateContent date)
    {
        loadScheduleData();
        endDate.setValue(date);
    }

    public CJTimeContent getStartTime() throws CJDataValueException
    {
        loadScheduleData();
        return startTime.getValue();
    }

    public CJTimeContent getEndTime() throws CJDataValueException
    {
        loadScheduleData();
        return endTime.getValue();
    }

    public void setStartTime(CJTimeContent time)
    {
        loadScheduleData();
        startTime.setValue(time);
    }

    public void setEndTime(CJTimeContent time)
    {
        loadScheduleData();
        endTime.setValue(time);
    }

    @Override
    public int checkExpired(Calendar expirationDate)
    {
        loadScheduleData();
        // Returns 2 when the end date lies on a day before expirationDate, else 0; the start date
        // is not consulted.
        return CoreScheduleRangeNode.isBeforeDay(readDate(endDate), expirationDate) ? 2 : 0;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        return CoreScheduleRangeNode.isInRange(readDate(startDate), readDate(endDate), cal);
    }

    /**
     * The schedule's value (its first transition) from the start time on the start day, until the
     * end time on the end day, all day in between; no transitions outside the dates.
     */
    @Override
    public List<Transition> getEffectiveTransitions(CJDateContent dc)
    {
        // A null date or an empty parent list is passed back unchanged, before any child is
        // loaded.
        List<Transition> all = super.getEffectiveTransitions(dc);
        if (dc == null || all.isEmpty())
            return all;
        loadScheduleData();
        Calendar day = dayOf(dc);
        CJDateContent start = readDate(startDate);
        CJDateContent end = readDate(endDate);
        // A day outside the start–end range yields an empty list, so the schedule is not in effect
        // that day.
        if (!CoreScheduleRangeNode.isInRange(start, end, day))
            return new ArrayList<Transition>();

        // Only the first transition's value is kept; any later transitions from the parent are
        // dropped.
        CoreNode value = all.get(0).getValue();
        List<Transition> result = new ArrayList<Transition>();
        // A start or end date with year 0 never counts as matching the day, so its time is not
        // applied.
        boolean startDay = start != null && start.year != 0 && dayOf(start).equals(day);
        boolean endDay = end != null && end.year != 0 && dayOf(end).equals(day);
        // For example, a day strictly between start and end yields one transition at 0 that holds
        // the value, in effect all day. On the start day it begins at the start time instead. A
        // missing time reads as a default CJTimeContent.
        int from = startDay ? startTime.getValue(new CJTimeContent()).toJulian(0) : 0;
        result.add(new Transition(from, value));
        // Only on the end day is a second transition added, at the end time, built with null and
        // the kept value.
        if (endDay)
            result.add(new Transition(endTime.getValue(new CJTimeContent()).toJulian(0), null, value));
        return result;
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        loadScheduleData();
        auditLog.addDetail("   From " + startDate.getValueString() + " " + startTime.getValueString()
                + " to " + endDate.getValueString() + " " + endTime.getValueString());
    }

    @Override
    public String describeType()
    {
        loadScheduleData();
        return startDate.getValueString() + " " + startTime.getValueString() + " - "
                + endDate.getValueString() + " " + endTime.getValueString();
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        loadScheduleData();
        out.println("  startdate:'" + startDate.getValueString() + "', ");
        out.println("  starttime:'" + startTime.getValueString() + "', ");
        out.println("  enddate:'" + endDate.getValueString() + "', ");
        out.println("  endtime:'" + endTime.getValueString() + "', ");
        // The type-specific fields are printed before the parent's detail lines.
        super.outputJavaScriptDetail(out);
    }
}
