/*
 * Builds a Who-Is-Router-To-Network executor over the given layer and protocol, which execute uses
 * to find initiators and data links.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class WhoIsRouterServiceExecuteFactory
	{
	public static WhoIsRouterServiceExecute createWhoIsRouterServiceExecute(
			BACnetNetLayer this_net_layer,
			BACnetProtocol this_protocol)
		{
		return new WhoIsRouterServiceExecute(this_net_layer, this_protocol);
		}

	}
