/*
 * Sends a router availability message for one network as a local broadcast through the shared
 * network service helper, using the message type fixed at construction.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class RouterAvailabilityToNetworkServiceInitiate implements INetworkServiceInitiator
{

	private static final CJTrace trace = new CJTrace(RouterAvailabilityToNetworkServiceInitiate.class);


	private BACnetNetLayer networkLayer;
	private BACnetProtocol protocol;
	private final int messageType;

	public RouterAvailabilityToNetworkServiceInitiate(BACnetNetLayer netLayer, BACnetProtocol protocol, int messageType)
	{
		networkLayer = netLayer;
		this.protocol = protocol;
		this.messageType = messageType;
	}

	public void send(BACnetPacket packet, int network, int destNetwork, int destDLNetwork) throws CommException
    {
		// The payload is three bytes: the message type, then the network number high byte first.
		// Only the low 16 bits of network are kept, so 0x12345 is sent as 0x23 0x45.
		byte[] sendPayload = new byte[]{
				(byte) messageType,
				(byte) (network >> 8),
				(byte) network
				};

		NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(networkLayer, packet, sendPayload, destNetwork, destDLNetwork);
	}

	public int getMessageType()
	{
		return messageType;
	}
}
