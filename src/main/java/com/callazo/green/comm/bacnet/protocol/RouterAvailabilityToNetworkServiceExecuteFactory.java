/*
 * Creates a router-availability executor for the given network layer, protocol and message type,
 * building a new instance on each call.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class RouterAvailabilityToNetworkServiceExecuteFactory
{

	public static RouterAvailabilityToNetworkServiceExecute createRouterAvailableToNetworkServiceExecute
		(BACnetNetLayer netLayer, BACnetProtocol protocol, int messageType)
	{
		return new RouterAvailabilityToNetworkServiceExecute(netLayer, protocol, messageType);
	}

}
