/*
 * Lists the network number quality states, each with a fixed integer code from 0 to 3 that value()
 * returns.
 */
package com.callazo.green.core.comm.connection.netport;

public enum BACnetNetworkNumberQuality {
    Unknown(0),
    Learned(1),
    Learned_Configured(2),
    Configured(3);

    private int value;
    BACnetNetworkNumberQuality(int value) {
        this.value = value;
    }
    public int value() {
        return value;
    }
}
