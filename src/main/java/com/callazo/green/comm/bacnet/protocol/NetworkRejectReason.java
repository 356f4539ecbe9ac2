/*
 * Maps network reject reason codes to enum constants and back. getValue returns a constant's code
 * cast to a byte, and forByte turns a received byte into a constant, with UNDEFINED as the
 * catch-all.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * This enum class represents the network routing - reject reasons.
 */
public enum  NetworkRejectReason {

    OTHER_ERRORS(0),
    NO_ROUTE(1),
    BUSY(2),
    UNKNOWN_NETWORK_MESSAGE(3),
    MESSAGE_TOO_LONG(4),
    SECURITY_REASONS(5),
    ERROR_ADDRESSING(6),
    UNDEFINED(7);

    private int value;

    private NetworkRejectReason(int value) {
        this.value = value;
    }

    public byte getValue() {
        return (byte)this.value;
    }

    public static NetworkRejectReason forByte(byte i) {
        switch (i) {
            case 0: return OTHER_ERRORS;
            case 1: return NO_ROUTE;
            case 2: return BUSY;
            case 3: return UNKNOWN_NETWORK_MESSAGE;
            case 4: return MESSAGE_TOO_LONG;
            case 5: return SECURITY_REASONS;
            case 6: return ERROR_ADDRESSING;
            // Any byte outside 0 to 6, including negative bytes, lands here, and so does 7. As a
            // result, forByte(UNDEFINED.getValue()) also returns UNDEFINED.
            default: return UNDEFINED;
        }
    }
}
