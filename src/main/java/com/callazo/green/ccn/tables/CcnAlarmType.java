/*
 * Three alarm type constants. The TYPE column picks RETURN for return alarms, and otherwise ALARM
 * or ALERT from the alarm's type code.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.common.Constant;

public class CcnAlarmType extends Constant {
    public static final CcnAlarmType RETURN = new CcnAlarmType("return");
    public static final CcnAlarmType ALARM = new CcnAlarmType("alarm");
    public static final CcnAlarmType ALERT = new CcnAlarmType("alert");

    public CcnAlarmType(String text) {
        super(text);
    }
}
