/*
 * A schedule node that applies on a day only when that day falls inside its inclusive start-to-end
 * range and the day's weekday bit is set. The range and expiry tests use CoreScheduleRangeNode's
 * static helpers, and the day names come from CoreScheduleWeeklyNode.describeDays. Every public
 * method first calls loadScheduleData, which fetches the three children once and keeps them in
 * fields.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Schedule that applies on chosen days of the week between a start and an end date (children
 * "startdate", "enddate" and the bit string "days", bits 1 to 7 being Monday to Sunday).
 */
public class CoreScheduleDatedWeeklyNode extends CoreScheduleNode implements DatedSchedule, DailySchedule
{
    private CoreDateNode startDate;
    private CoreDateNode endDate;
    private CoreBitStringNode days;

    public CoreScheduleDatedWeeklyNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void loadScheduleData()
    {
        // Testing startDate alone is enough because this block assigns all three fields together.
        if (startDate == null)
        {
            startDate = (CoreDateNode) getExpectedChild("startdate");
            endDate = (CoreDateNode) getExpectedChild("enddate");
            days = (CoreBitStringNode) getExpectedChild("days");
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

    @Override
    public boolean isDayRepresented(int day)
    {
        loadScheduleData();
        return days.getBit(day);
    }

    @Override
    public void setDayRepresented(int day, boolean represented)
    {
        loadScheduleData();
        days.setBit(day, represented);
    }

    @Override
    public String getBitString()
    {
        loadScheduleData();
        return days.getValueString();
    }

    @Override
    public void setBitString(String bits)
    {
        loadScheduleData();
        days.setValue(bits);
    }

    @Override
    public int checkExpired(Calendar expirationDate)
    {
        loadScheduleData();
        // Only the end date decides expiry, and the day bits are ignored. isBeforeDay is false
        // when the end date is missing or has year 0, so such a schedule always returns 0. An end
        // date one day before expirationDate gives 2.
        return CoreScheduleRangeNode.isBeforeDay(readDate(endDate), expirationDate) ? 2 : 0;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        // Both tests must hold, and && skips the bit lookup when the range test fails. dayIndex
        // maps Calendar's Sunday-first numbering onto the bits, so a Wednesday checks bit 3.
        return CoreScheduleRangeNode.isInRange(readDate(startDate), readDate(endDate), cal) && isDayRepresented(dayIndex(cal));
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        loadScheduleData();
        auditLog.addDetail("   From " + startDate.getValueString() + " to " + endDate.getValueString()
                + ", days: " + CoreScheduleWeeklyNode.describeDays(this));
    }

    @Override
    public String describeType()
    {
        loadScheduleData();
        return CoreScheduleWeeklyNode.describeDays(this) + ", " + startDate.getValueString() + " - " + endDate.getValueString();
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        loadScheduleData();
        // The dates and days are written before the base class adds the priority and transitions,
        // which close the object's fields.
        out.println("  startdate:'" + startDate.getValueString() + "', ");
        out.println("  enddate:'" + endDate.getValueString() + "', ");
        out.println("  days:'" + getBitString() + "', ");
        super.outputJavaScriptDetail(out);
    }
}
