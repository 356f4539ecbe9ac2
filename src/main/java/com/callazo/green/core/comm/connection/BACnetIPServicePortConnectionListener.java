package com.callazo.green.core.comm.connection;

/**
 * Event type codes for connectionEvent; the helper's checker switches on these three values.
 */
public interface BACnetIPServicePortConnectionListener {

    public static final int IP_ADDRESS_ASSIGNED = 1;
    public static final int STOP_CONNECTION = 2;
    public static final int RESTART_CONNECTION = 3;

    /**
     * A connection event occurred.
     *
     * @param type     indicates the nature of the event (an error occurred, connection has started, etc.)
     * @param argument argument of the event
     */
    void connectionEvent(int type, Object argument);
}
