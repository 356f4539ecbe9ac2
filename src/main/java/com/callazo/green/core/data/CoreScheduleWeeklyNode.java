/*
 * A schedule node that applies, week after week with no end, on the weekdays whose bits are set in
 * its "days" child. loadScheduleData fetches the bit string node once and caches it. describeDays
 * turns the seven bits of any DailySchedule into short day names, and the dated weekly schedule
 * shares it.
 */
package com.callazo.green.core.data;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Schedule that applies on chosen days of every week. The days are the bit string child "days":
 * bit 0 is not a day, bits 1 to 7 are Monday to Sunday.
 */
public class CoreScheduleWeeklyNode extends CoreScheduleNode implements DailySchedule
{
    /**
     * The array is indexed by bit number, so entry 0 is an empty placeholder for the unused bit 0.
     */
    private static final String[] DAY_NAMES = { "", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

    private CoreBitStringNode days;

    public CoreScheduleWeeklyNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void loadScheduleData()
    {
        if (days == null)
            days = (CoreBitStringNode) getExpectedChild("days");
    }

    /**
     * A weekly schedule never expires.
     */
    @Override
    public int checkExpired(Calendar expirationDate)
    {
        return 0;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        // There are no dates to check. isDayRepresented loads the bits itself, and dayIndex turns
        // Calendar's day into 1 (Monday) to 7 (Sunday).
        return isDayRepresented(dayIndex(cal));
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

    static String describeDays(DailySchedule schedule)
    {
        StringBuilder buf = new StringBuilder();
        // The loop starts at 1 to skip bit 0. With bits 1 and 5 set the result is "Mon Fri", and
        // with no bits set it is an empty string.
        for (int day = 1; day <= 7; day++)
        {
            if (schedule.isDayRepresented(day))
            {
                if (buf.length() > 0)
                    buf.append(' ');
                buf.append(DAY_NAMES[day]);
            }
        }
        return buf.toString();
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Days: " + describeDays(this));
    }

    @Override
    public String describeType()
    {
        return describeDays(this);
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  days:'" + getBitString() + "', ");
        super.outputJavaScriptDetail(out);
    }
}
