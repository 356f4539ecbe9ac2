/*
 * Encodes hub connection state as a byte: bit 0 for primary, bit 1 for failover, so both together
 * gives 3.
 */
package com.callazo.green.comm.bacnetsc.datalink;

/**
 * Status of primary and failover connections
 */
public enum HubConnectionStatus {
    NO_HUB_CONNECTION(0),
    CONNECTED_TO_PRIMARY(0x01),
    CONNECTED_TO_FAILOVER(0x02),
    CONNECTED_TO_BOTH(0x03),
    UNKNOWN(-1);

    private byte value;

    HubConnectionStatus(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {return value; }


    /**
     * Linear lookup; a byte matching no constant, such as 4, yields UNKNOWN.
     */
    public static HubConnectionStatus get(byte id) {
        for (HubConnectionStatus type : values()) {
            if (type.value == id)
                return type;
        }
        return UNKNOWN;
    }

}
