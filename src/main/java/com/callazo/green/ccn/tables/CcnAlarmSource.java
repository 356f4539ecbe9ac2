/*
 * Fixed set of eight alarm source constants, fetched by numeric source code through an array whose
 * positions match those codes.
 */
package com.callazo.green.ccn.tables;

import com.callazo.green.common.Constant;

public class CcnAlarmSource extends Constant {
    public static final CcnAlarmSource FIRESAFETY = new CcnAlarmSource("firesafety0");
    public static final CcnAlarmSource CRITICAL = new CcnAlarmSource("critical1");
    public static final CcnAlarmSource SERVICE = new CcnAlarmSource("service2");
    public static final CcnAlarmSource RESERVED1 = new CcnAlarmSource("reserved3");
    public static final CcnAlarmSource MAINTENANCE = new CcnAlarmSource("maintenance4");
    public static final CcnAlarmSource RESERVED2 = new CcnAlarmSource("reserved5");
    public static final CcnAlarmSource CONTROLLOOP = new CcnAlarmSource("controlloopproblem6");
    public static final CcnAlarmSource RETURNTONORMAL = new CcnAlarmSource("returntonormal7");

    /**
     * Position in this array is the source code, so getSourceByNum(6) gives CONTROLLOOP and 7
     * gives RETURNTONORMAL.
     */
    private static final CcnAlarmSource[] sources = new CcnAlarmSource[]{
            FIRESAFETY, CRITICAL, SERVICE, RESERVED1,
            MAINTENANCE, RESERVED2, CONTROLLOOP, RETURNTONORMAL
    };

    public CcnAlarmSource(String text) {
        super(text);
    }

    /**
     * There is no range check: a code below 0 or above 7 throws ArrayIndexOutOfBoundsException,
     * which the SOURCE column lets propagate.
     */
    public static CcnAlarmSource getSourceByNum(int num) throws IndexOutOfBoundsException{
        return sources[num];
    }
}
