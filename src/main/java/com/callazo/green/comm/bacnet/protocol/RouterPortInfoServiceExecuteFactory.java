/*
 * Creates a port information executor bound to the given network layer and protocol, with one new
 * instance per call.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class RouterPortInfoServiceExecuteFactory
{

	public static RouterPortInfoServiceExecute createRouterPortInfoServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol)
	{
		return new RouterPortInfoServiceExecute(netLayer, protocol);
	}

}
