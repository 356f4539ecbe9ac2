package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a network in a {@link BACnetAccess}
 */
public interface BACnetNetwork {

    /**
     * Returns the network number of this BACnet Network
     * @return The network number of this network.
     */
    int getNetworkNumber();

    /**
     * Sends an unconfirmed service to the whole network. The result status tells whether it could
     * be sent, not whether any device answered.
     */
    @NotNull
    ReadResult<Void> invokeBroadcast(@NotNull BACnetUnconfirmedServiceInitiator serviceInitiator);

    void invokeBroadcast(NpduServiceInitiator npduServiceInitiator);
}
