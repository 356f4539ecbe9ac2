/*
 * Fixed set of eight alarm level constants, looked up by their numeric level through an array
 * ordered by position.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.common.Constant;

public class CcnAlarmLevel extends Constant {
    public static final CcnAlarmLevel FIRE = new CcnAlarmLevel("fire0");
    public static final CcnAlarmLevel SECURITY = new CcnAlarmLevel("security1");
    public static final CcnAlarmLevel RESERVED1 = new CcnAlarmLevel("reserved2");
    public static final CcnAlarmLevel BOILER_FURNACE = new CcnAlarmLevel("boilerfurnace3");
    public static final CcnAlarmLevel CHILLER = new CcnAlarmLevel("chiller4");
    public static final CcnAlarmLevel AIR_HANDLER = new CcnAlarmLevel("airhandler5");
    public static final CcnAlarmLevel RESERVED2 = new CcnAlarmLevel("reserved6");
    public static final CcnAlarmLevel THERMOSTAT = new CcnAlarmLevel("thermostat7");

    /**
     * Array order is the lookup order, so index 3 gives BOILER_FURNACE. A new constant must be
     * inserted here at its numeric position.
     */
    private static final CcnAlarmLevel[] enums = new CcnAlarmLevel[]{
            FIRE, SECURITY, RESERVED1, BOILER_FURNACE,
            CHILLER, AIR_HANDLER, RESERVED2, THERMOSTAT};

    public CcnAlarmLevel(String text) {
        super(text);
    }
    /**
     * Any num outside 0 to 7, negative numbers included, throws ArrayIndexOutOfBoundsException.
     */
    public static CcnAlarmLevel getLevelByNum(int num) throws IndexOutOfBoundsException{
        return enums[num];
    }
}
