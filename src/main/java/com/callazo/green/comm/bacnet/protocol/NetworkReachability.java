package com.callazo.green.comm.bacnet.protocol;

/**
 * This enum class will contain the status of the various networks available on the BACnet Network.
 */
public enum NetworkReachability {

    AVAILABLE(0),
    BUSY(1),
    DISCONNECTED(2),
    IGNORE(3),
    UNDEFINED(4);

    private int value;

    private NetworkReachability(int value)
    {
        this.value = value;
    }

    /**
     *
     * @return The byte value of the current status.
     */
    public byte getValue() {
        // The cast keeps the low byte; all values 0 to 4 fit without loss.
        return (byte)this.value;
    }

    /**
     * Method to find the status value on the basis of the given integer.
     * @param i - integer value of the status.
     * @return The network layer status in enum form.
     */
    public static NetworkReachability forInteger(int i) {
        // Any value outside 0 to 3, including 4, maps to UNDEFINED.
        switch (i) {
            case 0: return AVAILABLE;
            case 1: return BUSY;
            case 2: return DISCONNECTED;
            case 3: return IGNORE;
            default: return UNDEFINED;
        }
    }
}
