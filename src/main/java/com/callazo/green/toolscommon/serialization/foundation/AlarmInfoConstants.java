/*
 * String constants for alarm info keys, the "alarms-info.json" file name and the m$eventx1 value,
 * kept in one shared interface.
 */
package com.callazo.green.toolscommon.serialization.foundation;

public interface AlarmInfoConstants {

    final static String ALARM_ID = "alarmId";
    final static String IS_CRITICAL = "isCritical";
    final static String CRITICAL = "critical";
    final static String DESCRIPTION = "description";
    final static String ALARMS_INFO_JSON = "alarms-info.json";
    final static String M$EVENTX1 = "m$eventx1";
}
