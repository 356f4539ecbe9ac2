/*
 * Creates a router-availability initiator for the given network layer, protocol and message type,
 * returning a new instance on each call.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class RouterAvailabilityToNetworkServiceInitiateFactory
{
	public static RouterAvailabilityToNetworkServiceInitiate createRouterAvailableToNetworkServiceInitiate
	(BACnetNetLayer netLayer, BACnetProtocol protocol, int messageType)
	{
		return new RouterAvailabilityToNetworkServiceInitiate(netLayer, protocol, messageType);
	}
}
