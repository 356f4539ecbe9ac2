/*
 * Plain holder for one notification-class recipient entry, with every value kept as a string.
 * transitions is a nested holder that stays null until it is assigned.
 */
package com.callazo.green.core.gen5.driverupgrade;

class NotificationClassMember
{
    String pgId;
    String fromTime;
    String toTime;
    String issueConfirmedNotifications;
    String processIdentifier;
    String validMon;
    String validTue;
    String validWed;
    String validThu;
    String validFri;
    String validSat;
    String validSun;
    Transitions transitions;
    String recipientType;
    String macAddress;
    String networkNumber;
    String deviceInstance;

    static class Transitions
    {
        String toOffNormal;
        String toFault;
        String toNormal;
    }
}
