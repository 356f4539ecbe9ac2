package com.callazo.green.comm.bacnet.protocol;

/**
 * Property identifiers as int constants, for case labels (the same values as
 * BACnetPropertyIdentifier and the BACnet.PROPID_* constants).
 */
public final class PropertyIdentifier
{
    /**
     * Compile-time constants, so they can be case labels. Each must keep the number of the BACnet
     * property it names.
     */
    public static final int TIME_SYNCHRONIZATION_RECIPIENTS = 116;
    public static final int ALIGN_INTERVALS = 193;
    public static final int INTERVAL_OFFSET = 195;
    public static final int UTC_TIME_SYNCHRONIZATION_RECIPIENTS = 202;
    public static final int TIME_SYNCHRONIZATION_INTERVAL = 204;

    private PropertyIdentifier()
    {
    }
}
