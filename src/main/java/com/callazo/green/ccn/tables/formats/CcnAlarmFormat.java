/*
 * Describes an alarm enumeration as a format with a fixed data type of 6, no definition map and no
 * dependency (-1). Magnitude, precision and discrete settings are read from the wrapped alarm on
 * each call.
 */
package com.callazo.green.ccn.tables.formats;

import com.callazo.green.comm.ccn.CcnAlarm;

import java.util.Map;

/**
 * Implements CcnFormat to return information about a specific alarm enumeration (alarm code)
 * to the CJC AlarmDefinition
 */
public class CcnAlarmFormat extends CcnFormat {
    private CcnAlarm alarm;

    public CcnAlarmFormat(CcnAlarm alarm) {
        this.alarm = alarm;
    }

    public int getDependency() {
        return -1;
    }

    public Map getDefMap() {
        return null;
    }

    public short getDataType() {
        return 6;
    }

    public int getMagnitude() {
        return alarm.getMagnitude();
    }

    public int getPrecision() {
        return alarm.getPrecision();
    }

    public boolean isDiscrete() {
        return alarm.isDiscrete();
    }

    protected int getDiscrete() {
        return alarm.getDiscrete();
    }

    public int getLength() {
        // This format always reports data type 6, so no length is defined and every call throws.
        throw new UnsupportedOperationException("Alarm format does not return a STRING datatype, so length is not available");
    }
}
