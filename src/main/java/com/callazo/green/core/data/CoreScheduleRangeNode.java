/*
 * A schedule node that applies on every day from its start date through its end date, with both
 * bounds included. A bound that is missing or has year 0 is left open. loadScheduleData fetches
 * the two date children lazily and caches them in fields. The static helpers isInRange and
 * isBeforeDay compare whole days, with times stripped by dayOf, and the dated weekly schedule
 * reuses them.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Schedule that applies on every day from a start date to an end date, both included (date
 * children "startdate" and "enddate").
 */
public class CoreScheduleRangeNode extends CoreScheduleNode implements DatedSchedule
{
    private CoreDateNode startDate;
    private CoreDateNode endDate;

    public CoreScheduleRangeNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void loadScheduleData()
    {
        if (startDate == null)
        {
            startDate = (CoreDateNode) getExpectedChild("startdate");
            endDate = (CoreDateNode) getExpectedChild("enddate");
        }
    }

    @Override
    public CJDateContent getStartDate() throws CJDataValueException
    {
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

    /**
     * Expired (2) once the end date lies before the given day.
     */
    @Override
    public int checkExpired(Calendar expirationDate)
    {
        // endDateNode loads the children first, so this works even when no other method has run
        // yet.
        return isBeforeDay(readDate(endDateNode()), expirationDate) ? 2 : 0;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        return isInRange(readDate(startDate), readDate(endDate), cal);
    }

    private CoreDateNode endDateNode()
    {
        loadScheduleData();
        return endDate;
    }

    /**
     * @return true when the day of cal is from start to end (a missing bound is open)
     */
    static boolean isInRange(CJDateContent start, CJDateContent end, Calendar cal)
    {
        Calendar day = dayOf(cal);
        // start.after(day) is false when start equals the day, so the start day itself is
        // included. A start one day after cal returns false.
        if (start != null && start.year != 0 && dayOf(start).after(day))
            return false;
        // !before includes the end day: an end equal to cal's day is still in range, but an end
        // one day earlier is not.
        return end == null || end.year == 0 || !dayOf(end).before(day);
    }

    static boolean isBeforeDay(CJDateContent date, Calendar cal)
    {
        // The test is strictly before, so an end date equal to cal's day has not yet expired. The
        // time of day never matters, because both sides pass through dayOf.
        return date != null && date.year != 0 && dayOf(date).before(dayOf(cal));
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        loadScheduleData();
        auditLog.addDetail("   From " + startDate.getValueString() + " to " + endDate.getValueString());
    }

    @Override
    public String describeType()
    {
        loadScheduleData();
        return startDate.getValueString() + " - " + endDate.getValueString();
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        loadScheduleData();
        out.println("  startdate:'" + startDate.getValueString() + "', ");
        out.println("  enddate:'" + endDate.getValueString() + "', ");
        super.outputJavaScriptDetail(out);
    }
}
