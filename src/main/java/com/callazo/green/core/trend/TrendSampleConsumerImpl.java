package com.callazo.green.core.trend;

import com.callazo.purple.driver.api.trend.TrendSampleConsumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects the trend samples a device driver reads from a controller as CoreTrendRecords. Sample
 * times come in controller time; the time zone adjustment (controller time minus system time, in
 * ms) is taken off so the records carry system time. Log events (start-up, shut-down, enable,
 * disable, delete) become BACnet log status records (bits log-disabled 1, buffer-purged 2,
 * log-interrupted 4); failures keep error class and code as (class &lt;&lt; 16) | code.
 */
public class TrendSampleConsumerImpl implements TrendSampleConsumer
{
    /**
     * These are bit values that can be ORed, but the methods here only ever set one of them.
     */
    public static final int LOG_STATUS_LOG_DISABLED = 1;
    public static final int LOG_STATUS_BUFFER_PURGED = 2;
    public static final int LOG_STATUS_LOG_INTERRUPTED = 4;

    private final int timeZoneAdjustment;
    private final List<CoreTrendRecord> trendRecords = new ArrayList<CoreTrendRecord>();

    /**
     * The adjustment is in ms and held as an int, so it can cover at most about ±24.8 days.
     */
    public TrendSampleConsumerImpl(int timeZoneAdjustment)
    {
        this.timeZoneAdjustment = timeZoneAdjustment;
    }

    /**
     * @return the records in the order they were read
     */
    public List<CoreTrendRecord> getTrendRecords()
    {
        // Returns the live list, not a copy; later consume calls add to it.
        return trendRecords;
    }

    private CoreTrendRecord newRecord(int seqNum, long time, int valueType)
    {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setSequenceNumber(seqNum);
        // An adjustment of 3600000 (controller clock one hour ahead) stores a 10:00 controller
        // sample as 09:00 system time.
        record.setTimestamp(new Date(time - timeZoneAdjustment));
        record.setValueType(valueType);
        record.setReadFromField();
        // The record is added before the caller sets its value, so the list keeps the order of the
        // consume calls.
        trendRecords.add(record);
        return record;
    }

    public void consumeBinary(int seqNum, boolean value, long time, int statusFlags)
    {
        CoreTrendRecord record = newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_BOOLEAN);
        record.setValueAsBoolean(value);
        record.setStatusFlags(statusFlags);
    }

    public void consumeFloat(int seqNum, float value, long time, int statusFlags)
    {
        CoreTrendRecord record = newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_REAL);
        record.setValueAsReal(value);
        record.setStatusFlags(statusFlags);
    }

    /**
     * Double samples carry no status flags, unlike binary and float samples.
     */
    public void consumeDouble(int seqNum, double value, long time)
    {
        newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_DOUBLE).setValueAsDouble(value);
    }

    /** diff is the clock change in ms; the record keeps it in seconds, as BACnet time-change. */
    public void consumeTimeChange(int seqNum, long diff, long time)
    {
        // Dividing by 1000f keeps fractions: 1500 ms is stored as 1.5 s.
        newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_TIME_CHANGE).setValueAsTimeChange(diff / 1000f);
    }

    public void consumeLogStatus(int seqNum, int logStatus, long time)
    {
        newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_LOG_STATUS).setValueAsLogStatus(logStatus);
    }

    public void consumeSystemStartup(int seqNum, long time)
    {
        // Start-up and enable both store status 0, with all log status bits clear.
        consumeLogStatus(seqNum, 0, time);
    }

    public void consumeSystemShutdown(int seqNum, long time)
    {
        consumeLogStatus(seqNum, LOG_STATUS_LOG_INTERRUPTED, time);
    }

    public void consumeTrendEnable(int seqNum, long time)
    {
        consumeLogStatus(seqNum, 0, time);
    }

    public void consumeTrendDisable(int seqNum, long time)
    {
        consumeLogStatus(seqNum, LOG_STATUS_LOG_DISABLED, time);
    }

    public void consumeFailure(int seqNum, int errorClass, int errorCode, long time)
    {
        // Each part is cut to 16 bits, and higher bits are lost. For example, class 2 and code 31
        // give 0x0002001F = 131103.
        newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_FAILURE).setValueAsFailure(((errorClass & 0xFFFF) << 16) | (errorCode & 0xFFFF));
    }

    public void consumeTrendDelete(int seqNum, long time)
    {
        consumeLogStatus(seqNum, LOG_STATUS_BUFFER_PURGED, time);
    }

    /** Samples of unknown type are kept as records of unknown value, as for other trend reads. */
    public void consumeUnknown(int seqNum, int type, byte[] data, long time)
    {
        // The type and raw data are not kept; only the marker value "unk" is stored.
        newRecord(seqNum, time, CoreTrendRecord.DATUM_TYPE_ANY).setRawValue("unk");
    }
}
