package com.callazo.green.core.event;

import com.callazo.green.core.ui.AccessDeterminer;

/**
 * Stores the access determiner that decides which alarms an operator
 * with location dependent access can see, and the counts of those alarms.
 */
public class OperatorEventInfoData {
    /**
     * The counts cover only alarms this determiner allows, and they must change together with the
     * database.
     */
    AccessDeterminer determiner;
    int criticalAckPend;
    int nonCriticalAckPend;
    int totalReturnPend;
    int totalClosed;
}
