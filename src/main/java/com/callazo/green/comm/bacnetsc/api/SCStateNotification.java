package com.callazo.green.comm.bacnetsc.api;

/**
 * This class is received when the BACnetSC stack enters a significant state. Additional state information may also be
 * contained.
 */
public class SCStateNotification {
    /**
     * The public fields are mutable, and the constructor does not check them for null.
     */
    public SCConnectionState state;
    public SCConnectionStatus primaryStatus;
    public SCConnectionStatus failoverStatus;

    /**
     * Any of the statuses may be passed as null; nothing here prevents it.
     */
    public SCStateNotification(SCConnectionState state, SCConnectionStatus primaryStatus, SCConnectionStatus failoverStatus) {
        this.state = state;
        this.primaryStatus = primaryStatus;
        this.failoverStatus = failoverStatus;
    }

}
