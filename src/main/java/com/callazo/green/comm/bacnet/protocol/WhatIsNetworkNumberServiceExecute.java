package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Answers What-Is-Network-Number (message type 18) with Network-Number-Is, built from the source
 * network of a local packet.
 */
public class WhatIsNetworkNumberServiceExecute
		implements
		INetworkServiceExecutor
	{
	private static final CJTrace trace =
			new CJTrace(
					WhatIsNetworkNumberServiceExecute.class);
	/**
	 * The network layer and protocol used by this instance.
	 */
	private BACnetNetLayer myNetworkLayer;
	private BACnetProtocol myProtocol;

	public
	WhatIsNetworkNumberServiceExecute(
			BACnetNetLayer this_net_layer,
			BACnetProtocol this_protocol)
		{
		myNetworkLayer = this_net_layer;
		myProtocol = this_protocol;
		}
/*
WhatIsNetworkNumber ::= SEQUENCE {
        ...
-- This service has no parameters.
}

NetworkNumberIs ::= SEQUENCE {
  network-number         Unsigned16,    -- the local network number
                                           or zero if not known
  network-number-configured  BOOLEAN    -- Set to true if set by
                                           configuration
        ...
}

*/

	/**
	 * Executes a request based upon the message type
	 *
	 * @param messageType type of the request
	 * @param incoming    incoming message
	 * @return true if the request was processed
	 * @throws CommException if there was a communication problem
	 */
	@Override
	public boolean execute(
			int messageType,
			final BACnetPacket incoming) throws
			CommException
		{
		boolean rt = false;
		int network_number = 0;

		// the Network-Number-Is initiator answers the request
		INetworkServiceInitiator initiator =
				((BACnetRouterNetLayer) myNetworkLayer).getNetworkMessageServer().findRegisteredMessageServiceInitiator(
						19);

		// Only message type 18 is handled, and only when the initiator registered for type 19 is a
		// NetworkNumberIsServiceInitiate; otherwise nothing is sent and false is returned.
		if(messageType != 18
				|| !(initiator instanceof NetworkNumberIsServiceInitiate) )
			{
			final String msg = "WINN executor: no initiator found or wrong message type of " + messageType;
			if(trace.general)
				trace.error(msg);
			return rt;
			}

		// A packet that is not local is marked local and not answered, so a second pass through
		// this executor will be handled.
		if(incoming.getLocal_packet())
				{
				// take the network number from the source address
				if(incoming.getSourceAddress() != null)
					network_number = ((BACnetAddress) incoming.getSourceAddress()).getNetwork();

				// Zero means the network number is unknown, so no Network-Number-Is is sent and
				// false is returned.
				if(network_number != 0)
					{
					// answer with Network-Number-Is
					initiator.send(incoming,
							network_number,
							network_number,
							network_number);
					rt = true;
					}
				else
					{
					final String msg = "WINN executor: packet not processed because of network number zero.";
					if(trace.general)
						trace.error(msg);
					}
				}
		else
			{
			incoming.setLocal_packet(true);
			final String msg = "WINN executor: packet not processed because it is not a local message.";
			if(trace.detail)
				trace.info(msg);
			}

		return rt;
		}

	/**
	 * Message type for the service exector
	 *
	 * @return messsage type
	 */
	@Override
	public
	int getMessageType()
		{
		return 18;
		}
	}
