package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Schedule that applies on one date (which may be a date mask) held by the date child "date". As
 * a DatedSchedule its start and end are that date.
 */
public class CoreScheduleDateNode extends CoreScheduleNode implements DatedSchedule
{
    private CoreDateNode date;

    public CoreScheduleDateNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void loadScheduleData()
    {
        // Looked up once, then cached for later calls.
        if (date == null)
            date = (CoreDateNode) getExpectedChild("date");
    }

    public CJDateContent getDate()
    {
        loadScheduleData();
        CJDateContent value = readDate(date);
        // No value reads as an empty CJDateContent, so getDate never returns null.
        return value == null ? new CJDateContent() : value;
    }

    public void setDate(CJDateContent value)
    {
        loadScheduleData();
        date.setValue(value);
    }

    @Override
    public CJDateContent getStartDate() throws CJDataValueException
    {
        loadScheduleData();
        // Unlike getDate, this goes through the date node's getValue, which may throw where
        // getDate returns an empty date.
        return date.getValue();
    }

    @Override
    public CJDateContent getEndDate() throws CJDataValueException
    {
        // The start and end are one and the same date.
        return getStartDate();
    }

    @Override
    public void setStartDate(CJDateContent value)
    {
        setDate(value);
    }

    @Override
    public void setEndDate(CJDateContent value)
    {
        setDate(value);
    }

    /**
     * Expired (2) once a fully given date lies before the given day; a date with wildcard fields
     * recurs and never expires.
     */
    @Override
    public int checkExpired(Calendar expirationDate)
    {
        CJDateContent value = getDate();
        if (value.year == 0 || value.month == 0 || value.day == 0)
            return 0;
        // Compares whole days through dayOf, so a date equal to the given day has not yet expired.
        return dayOf(value).before(dayOf(expirationDate)) ? 2 : 0;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        return getDate().matchesCalendar(cal);
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Date: " + getDate());
    }

    @Override
    public String describeType()
    {
        return getDate().toString();
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  date:'" + getDate() + "', ");
        super.outputJavaScriptDetail(out);
    }
}
