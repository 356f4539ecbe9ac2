/*
 * Holds one trend sample: a time, a value string, status flags, a trend type and a status value.
 * getErrorIfAny turns each non-data type into the exception a caller should report.
 */
package com.callazo.green.core.field;

import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;

import java.util.Date;

public class TimeMachineSample
{
    /**
     * DATA is the only type getErrorIfAny treats as a real sample; NODATA and both status-change
     * types map to NoTrendDataException, and COMMERROR maps to CommNoResponseException.
     */
    enum TrendType {
        DATA,
        LOG_STATUS_CHANGE,
        NODATA,
        COMMERROR,
        ALC_STATUS_CHANGE,
    }
    long time;
    String value;
    int status_value;
    TrendType type;
    int statusFlags;
    /**
     * The status value defaults to -1 when not given.
     */
    public TimeMachineSample(long time, String value, int statusFlags, TrendType type)
    {
	this(time, value, statusFlags, type, -1);
    }
    public TimeMachineSample(long time, String value, int statusFlags, TrendType type, int status_value)
    {
        this.time = time;
        this.value = value;
	this.statusFlags = statusFlags;
	this.type = type;
	this.status_value = status_value;
    }
    public long getTime()
    {
        return time;
    }
    public String getValue()
    {
        return value;
    }
    public TrendType getType()
    {
        return type;
    }
    public int getStatusValue() {
        return status_value;
    }

    @Override
    public String toString()
    {
        // Tab-separated output; the time is formatted as epoch milliseconds through
        // java.util.Date, and statusFlags and the status value are left out.
        return new Date(getTime()) + "\t " + getValue() + "\t " + getType();
    }
    /**
     * Types must match first. Two null values are equal only when their status values match,
     * otherwise a null value on this side gives false. Example: both null with status 3 and 4
     * gives false, and this value null with the other "5" also gives false.
     */
    public boolean isSameValue(Object o)
    {
        if(!(o instanceof TimeMachineSample)) return false;
        TimeMachineSample that = (TimeMachineSample) o;
        if(!getType().equals(that.getType())) return false;
        if(getValue() == null && that.getValue() == null)
        {
            if(getStatusValue() == that.getStatusValue()) return true;
        }
        if(getValue() == null) return false;
        if(getValue().equals(that.getValue())) return true;
        return false;
    }

    /**
     * Returns a new exception on each call rather than throwing it; the status value appears in
     * both status-change messages.
     */
    public CJException getErrorIfAny()
    {
        if(type == TrendType.DATA) return null;
	if(type == TrendType.NODATA) return new NoTrendDataException("No data in the trend log for the requested time.");
	if(type == TrendType.LOG_STATUS_CHANGE) return new NoTrendDataException("No data in the trend log for the requested time because the log-status was changed. Status is: "+status_value);
        if(type == TrendType.ALC_STATUS_CHANGE) return new NoTrendDataException("No data in the trend log for the requested time because the alc-status was changed. Status is: "+status_value);
        if(type == TrendType.COMMERROR) return new CommNoResponseException("Device failed to respond when requesting trends for this object.");
	return null;
    }
}
