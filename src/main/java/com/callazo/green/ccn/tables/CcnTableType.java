package com.callazo.green.ccn.tables;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

/**
 * Represents the possible types of tables that may exist on a CCN controller.  <p>Additional
 * tables with other purposes may be defined on controller devices, but will not be identified
 * with a table type for the purposes of this API.</p>
 */
public class CcnTableType extends Constant {
    /**
     * Each constant matches one or more raw table IDs; findTableType is the only mapping, so a new
     * ID must be added to its switch as well.
     */
    public static final CcnTableType STATUS_DISPLAY = new CcnTableType("status_display"); // 0x11
    public static final CcnTableType USER_CONFIG = new CcnTableType("user_config"); // 0x10 or 0x14
    public static final CcnTableType MAINTENANCE = new CcnTableType("maintenance"); // 0x12 or 0x15
    public static final CcnTableType SERVICE_CONFIG = new CcnTableType("service_config"); // 0x13 or 0x16
    public static final CcnTableType SETPOINT = new CcnTableType("setpoint"); // 0x17 or 0x18
    public static final CcnTableType ALARM_HISTORY = new CcnTableType("alarm_history"); // 0x43
    public static final CcnTableType TIME_SCHEDULES = new CcnTableType("time_schedules"); // 0x614

    /**
     * Several raw IDs share one type, for example both 0x17 and 0x18 give SETPOINT, so the type
     * cannot be mapped back to a single ID.
     */
    public static CcnTableType findTableType(int tableID) throws CJDataValueException {
        switch (tableID) {
        case 0x17: case 0x18:
            return SETPOINT;
        case 0x10: case 0x14:
            return USER_CONFIG;
        case 0x11:
            return STATUS_DISPLAY;
        case 0x12: case 0x15:
            return MAINTENANCE;
        case 0x13: case 0x16:
            return SERVICE_CONFIG;
        case 0x43:
            return ALARM_HISTORY;
        case 0x614:
            return TIME_SCHEDULES;
        default:
            // Any ID not listed fails here, and the message shows the ID in hex, for example 1556
            // is shown as "0x614".
            throw new CJDataValueException("Unknown table type: 0x" + Integer.toHexString(tableID));
        }
    }

    private CcnTableType(String stringForm) {
        super(stringForm);
    }
}
