/*
 * Maps each network type to the integer code that the base port object stores in its networkType
 * property; codes run 0 through 11, plus PR_Secure_Connect at 98.
 */
package com.callazo.green.core.comm.connection.netport;

@SuppressWarnings("unused")
public enum BACnetNetworkType {
    Ethernet(0),
    Arcnet(1),
    MSTP(2),
    PTP(3),
    LonTalk(4),
    IPv4(5),
    Zigbee(6),
    Virtual(7),
    Non_BACnet(8),
    IPv6(9),
    Serial(10),
    Secure_Connect(11),
    PR_Secure_Connect(98);

    private int value;
    BACnetNetworkType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
