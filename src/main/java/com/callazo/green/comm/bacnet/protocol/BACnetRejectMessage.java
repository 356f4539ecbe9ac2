package com.callazo.green.comm.bacnet.protocol;

/**
 * A Reject-Message-To-Network received: the reject reason (NetworkRejectReason value) and the
 * network and router it names.
 */
public class BACnetRejectMessage
{
    /**
     * Public and final, so the getters only mirror these fields. Any int is kept as received;
     * nothing checks it against the known reject reasons.
     */
    public final int reason;
    public final BACnetRouterAddressBinding binding;

    public BACnetRejectMessage(int reason, BACnetRouterAddressBinding binding)
    {
        this.reason = reason;
        this.binding = binding;
    }

    public int getReason()
    {
        return reason;
    }

    public BACnetRouterAddressBinding getBinding()
    {
        return binding;
    }

    public String toString()
    {
        return "Reject-Message-To-Network reason " + reason + " " + binding;
    }
}
