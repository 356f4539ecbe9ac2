package com.callazo.green.core.event;

import java.io.Serializable;
import java.util.Date;

/**
 * Identifies an alarm record (as answered by the SOAP alarm service): its record id and the time
 * it was received.
 */
public class AlarmData implements Serializable
{
    /**
     * The public fields and the accessors reach the same state. receiptTime is null until set.
     */
    public long alarmId;
    public Date receiptTime;

    public long getAlarmId()
    {
        return alarmId;
    }

    public void setAlarmId(long alarmId)
    {
        this.alarmId = alarmId;
    }

    public Date getReceiptTime()
    {
        return receiptTime;
    }

    public void setReceiptTime(Date receiptTime)
    {
        this.receiptTime = receiptTime;
    }
}
