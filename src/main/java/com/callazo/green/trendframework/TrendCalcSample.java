package com.callazo.green.trendframework;

import java.io.Serializable;
import java.util.Date;

/**
 * A calculated trend sample (the minimum or maximum of a period): the value and the time of the
 * sample that has it.
 */
public class TrendCalcSample implements Serializable
{
    public final Number value;
    public final Date time;

    /**
     * The Date is kept as given, so this sample and the caller share one Date object.
     */
    public TrendCalcSample(Number value, Date date)
    {
        this.value = value;
        this.time = date;
    }

    public Number getValue()
    {
        return value;
    }

    public Date getTime()
    {
        return time;
    }

    public String toString()
    {
        // Gives, for example, "12.5 @ " followed by the date's text. A null value shows as "null".
        return value + " @ " + time;
    }
}
