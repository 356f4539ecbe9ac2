/*
 * Maps BVLC function codes 0x00 through 0x0C to message types. get scans all constants and returns
 * UNKNOWN for any byte that matches none.
 */
package com.callazo.green.comm.bacnetsc.datalink;

public enum BVLCMessageType {
    BVLC_RESULT(0x00),
    ENCAPSULATED_NPDU(0x01),
    ADDRESS_RESOLUTION(0x02),
    ADDRESS_RESOLUTION_ACK(0x03),
    ADVERTISEMENT(0x04),
    ADVERTISEMENT_SOLICITATION(0x05),
    CONNECT_REQUEST(0x06),
    CONNECT_ACCEPT(0x07),
    DISCONNECT_REQUEST(0x08),
    DISCONNECT_ACK(0x09),
    HEARTBEAT_REQUEST(0x0A),
    HEARTBEAT_ACK(0x0B),
    PROPRIETARY(0x0C),
    UNKNOWN(-1);    // <-** NOT SPEC COMPLIANT **<

    private byte value;

    BVLCMessageType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    public static BVLCMessageType get(byte id) {
        for (BVLCMessageType type : BVLCMessageType.values()) {
            if (type.value == id) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * The stored byte is sign-extended before the comparison, so 0x0A matches 10, while UNKNOWN,
     * stored as byte -1, matches -1 but not 255.
     */
    public boolean isValue(int testValue) {
        return value == testValue;
    }
}
