package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

/**
 * The environment a BACnet client runs in: its client service, local network number and server.
 */
public interface BACnetEnvironment
{
    /**
     * Returns the client service.
     * @return the client service.
     */
    @NotNull
    Service getClientService();

    /**
     * Returns the local network number of this client on its
     * BACnet/IP network.
     * @return the network number of this client.
     */
    int getLocalNetworkNumber();

    /**
     * Returns the BACnet server.
     * @return the BACnet server.
     * @throws IllegalStateException if the server is not provided.
     */
    @NotNull
    BACnetServer getServer();
}
