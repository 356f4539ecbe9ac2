/*
 * Builds a What-Is-Network-Number executor bound to the given layer and protocol; its execute
 * later casts that layer to BACnetRouterNetLayer.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class WhatIsNetworkNumberServiceExecuteFactory
	{
	public static WhatIsNetworkNumberServiceExecute createWhatIsNetworkNumberServiceExecute(
			BACnetNetLayer this_net_layer,
			BACnetProtocol this_protocol) 
		{
		return new WhatIsNetworkNumberServiceExecute(this_net_layer, this_protocol);
		}

	}
