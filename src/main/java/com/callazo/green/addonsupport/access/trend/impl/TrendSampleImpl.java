/*
 * Wraps a single CoreTrendRecord as a trend sample: it classifies the record, decodes its status
 * flags and renders it as text. getType drives the rest. A record whose value type is in
 * getSupportedValueTypes is DATA; other codes map to log, failure, time-change or ALC-status
 * types; anything left either becomes DATATYPE_MISMATCH or throws. The base list is empty, so only
 * subclasses that override it produce DATA samples, and those subclasses also supply
 * getValueAsString. toString combines the type, the special-sample details that match it and the
 * status flags.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.trend.TrendStatusFlag;
import com.callazo.green.addonsupport.access.trend.TrendType;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.directaccess.trend.TrendSampleInternal;
import com.callazo.green.directaccess.trend.TrendSpecialSampleData;
import com.callazo.green.trendframework.SpecialTrendRecordType;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class TrendSampleImpl implements TrendSampleInternal {

    /**
     * Shared with subclasses, which read their value from it; it is never reassigned after
     * construction.
     */
    protected final CoreTrendRecord record;
    /**
     * Fixed for the life of the sample; getStatusFlags checks it on every call.
     */
    private boolean ignoreAlarmStatusFlags = false;


    public TrendSampleImpl(CoreTrendRecord record, boolean ignoreAlarmStatusFlags) {
        this.record = record;
        this.ignoreAlarmStatusFlags = ignoreAlarmStatusFlags;
    }


    @Override
    @NotNull
    public Date getTime() {
        return new Date(getTimeInMillis());
    }

    @Override
    public long getTimeInMillis() {
        return record.getTimestamp().getTime();
    }

    @Override
    @NotNull
    public TrendType getType() {
        int valueType = record.getValueType();
        // Checked before the special codes, so a subclass that lists a code as supported turns
        // that code into DATA.
        if (isSupportedValueType(valueType))
            return TrendType.DATA;
        if (valueType == CoreTrendRecord.DATUM_TYPE_LOG_STATUS) {
            // Only bit 0 of the log status matters: a status of 3 has it set and gives
            // LOG_DISABLED, while 2 does not and gives LOG_ENABLED.
            return (record.getValueAsLogStatus() & 1) != 0 ? TrendType.LOG_DISABLED : TrendType.LOG_ENABLED;
        }
        if (valueType == CoreTrendRecord.DATUM_TYPE_FAILURE)
            return TrendType.FAILURE;
        if (valueType == CoreTrendRecord.DATUM_TYPE_TIME_CHANGE)
            return TrendType.TIMESYNC;
        if (valueType == CoreTrendRecord.DATUM_TYPE_ALC_STATUS) {
            // Compared in turn with each SpecialTrendRecordType value; a status that matches none
            // of them throws instead of falling through.
            int alcStatus = record.getValueAsAlcStatus();
            if (alcStatus == SpecialTrendRecordType.HISTORIAN_DISABLE.getValue())
                return TrendType.HISTORIAN_DISABLED;
            if (alcStatus == SpecialTrendRecordType.HISTORIAN_ENABLE.getValue())
                return TrendType.HISTORIAN_ENABLED;
            if (alcStatus == SpecialTrendRecordType.MANUAL_END.getValue())
                return TrendType.MANUAL_SAVE_END;
            if (alcStatus == SpecialTrendRecordType.MANUAL_START.getValue())
                return TrendType.MANUAL_SAVE_START;
            if (alcStatus == SpecialTrendRecordType.DATATYPE_CHANGE.getValue())
                return TrendType.TREND_SOURCE_CHANGED;
            if (alcStatus == SpecialTrendRecordType.GATEWAY_DOWN.getValue())
                return TrendType.GATEWAY_DOWN;
            if (alcStatus == SpecialTrendRecordType.COMMUNICATIONS_DOWN.getValue())
                return TrendType.COMMUNICATIONS_DOWN;
            if (alcStatus == SpecialTrendRecordType.DEAD.getValue())
                return TrendType.DEAD;
            if (alcStatus == SpecialTrendRecordType.UNKNOWN_VALUE.getValue())
                return TrendType.UNKNOWN_VALUE;
            throw new RuntimeException("Unknown ALC status type " + alcStatus);
        }
        // Reached by a record flagged as data whose type this class does not support, or by the
        // any, event or list types.
        if (record.getIsTypeData() || valueType == CoreTrendRecord.DATUM_TYPE_ANY || valueType == CoreTrendRecord.DATUM_TYPE_EVENT || valueType == CoreTrendRecord.DATUM_TYPE_LIST)
            return TrendType.DATATYPE_MISMATCH;
        throw new RuntimeException("Unknown type " + valueType);
    }



    @Override
    public float getSpecialValue() {
        // Data records have no special value, so they return -1; every other record reads its
        // value as a real.
        if (record.getIsTypeData())
            return -1.0f;
        else
            return record.getValueAsReal();
    }

    @Override
    public TrendSpecialSampleData getSpecialSampleData() {
        // Built anew on each call from the current type, so exceptions thrown by getType also
        // surface here.
        return new TrendSpecialSampleDataImpl(getType(), record);
    }

    @NotNull
    public Set<TrendStatusFlag> getStatusFlags() {
        int statusFlags = record.getStatusFlags();

        // Alarm flags are dropped when this sample was built to ignore them.

        if (ignoreAlarmStatusFlags)
            statusFlags = TrendStatusMask.clearFlag(statusFlags, TrendStatusMask.ALARM);

        // When no bits are left, an empty set is returned without scanning the masks.
        if (statusFlags == 0)
            return Collections.emptySet();

        // A TreeSet keeps the flags in their natural order, so toString lists them the same way
        // every time.
        Set<TrendStatusFlag> flags = new TreeSet<TrendStatusFlag>();
        // Each mask checks its own bits in statusFlags and adds its flag when they are set.
        for (TrendStatusMask statusMask : TrendStatusMask.values())
            statusMask.testAndAddFlag(statusFlags, flags);
        return Collections.unmodifiableSet(flags);
    }

    /**
     * Final, so subclasses can change what is supported only through getSupportedValueTypes.
     */
    protected final boolean isSupportedValueType(int type){
        return getSupportedValueTypes().contains(type);
    }

    protected List<Integer> getSupportedValueTypes() {
        // Empty here, so a plain TrendSampleImpl never reports DATA.
        return Collections.emptyList();
    }

    protected String getValueAsString() {
        // Null tells toString to leave out the value part.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(this.getClass().getSimpleName()).append("[time: ").append(getTime());
        // getType can throw for unknown codes, and that exception is not caught here.
        TrendType type = getType();
        if (type == TrendType.DATA) {
            String valueAsString;
            // A conversion failure becomes [n/a], so one bad value does not stop the whole string.
            try {
                valueAsString = getValueAsString();
            } catch (Exception e) {
                valueAsString = "[n/a]";
            }

            if (valueAsString != null) {
                result.append(", value: ").append(valueAsString);
            }
        } else if (type == TrendType.LOG_ENABLED || type == TrendType.LOG_DISABLED) {
            result.append(", type: ").append(type);
            TrendSpecialSampleData specialSampleData = getSpecialSampleData();
            if (specialSampleData.isBufferPurged()){
                result.append(" (buffer purged)");
            }
        } else if (type == TrendType.TIMESYNC) {
            result.append(", type: ").append(type).append(" (for ").append(getSpecialSampleData().getAdjustmentInSeconds()).append(" seconds)");
        } else if (type == TrendType.FAILURE) {
            TrendSpecialSampleData data = getSpecialSampleData();
            result.append(", type: ").append(type).append(" (class ").append(data.getFailureClass()).append(", code ").append(data.getFailureCode()).append(')');
        } else if (type == TrendType.DATATYPE_MISMATCH) {
            TrendSpecialSampleData data = getSpecialSampleData();
            result.append(", type: ").append(type).append(" (data type: ").append(data.getDataType().toString()).append(", value: ").append(data.getValue()).append(')');
        } else {
            result.append(", type: ").append(type);
        }

        Set<TrendStatusFlag> statusFlags = getStatusFlags();
        if (!statusFlags.isEmpty()) {
            result.append(", status flags: ");
            // Flags are joined with a comma and a space, with none before the first.
            boolean isFirst = true;
            for (TrendStatusFlag flag : statusFlags) {
                if (isFirst)
                    isFirst = false;
                else
                    result.append(", ");
                result.append(flag.toString());
            }
        }
        return result.append(']').toString();
    }
}
