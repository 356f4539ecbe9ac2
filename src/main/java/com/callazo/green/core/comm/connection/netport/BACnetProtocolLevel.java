/*
 * Lists protocol levels and the integer code each puts into a port's protocolLevel property;
 * BACnet_Application (2) is the base default.
 */
package com.callazo.green.core.comm.connection.netport;

@SuppressWarnings("unused")
public enum BACnetProtocolLevel {
    Physical(0),
    Protocol(1),
    BACnet_Application(2),
    Non_BACnet_Application(3);

    private int value;
    BACnetProtocolLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
