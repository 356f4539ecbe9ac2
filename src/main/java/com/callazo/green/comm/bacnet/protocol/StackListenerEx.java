package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.StackListener;

/**
 * This interface defines additional protocol event that is not
 * supported in the generic stack listener implementation.
 */
public interface StackListenerEx 
extends StackListener
{
    /**
     * The device identified the network number for the dataLink.
     */
    public static final int NETWORK_NUMBER_IS = 12;

    /**
     * Data link error
     */
    public static final int DL_ERROR = 13;

    /**
     * Foreign device table change
     */
    public static final int FDT_CHANGE = 14;

    /**
     * BACnet 'network-number-is' conflict
     */
    public static final int NETWORK_NUMBER_IS_CONFLICT = 15;
}
