package com.callazo.green.report;

import java.util.Date;

/**
 * One shift period (start and end instant) of a shift report.
 */
public class ShiftDateAndTimeVO
{
    private Date shiftStart;
    private Date shiftEnd;

    public Date getShiftStart()
    {
        return shiftStart;
    }

    public void setShiftStart(Date shiftStart)
    {
        // The given Date object is kept, not copied, so later changes to it show here.
        this.shiftStart = shiftStart;
    }

    public Date getShiftEnd()
    {
        return shiftEnd;
    }

    public void setShiftEnd(Date shiftEnd)
    {
        this.shiftEnd = shiftEnd;
    }
}
