/*
 * Handles one incoming network-layer message type, chosen at construction, where type 4 maps to a
 * busy state, 5 to available and any other type to ignore. execute reads the payload as a list of
 * two-byte network numbers and updates each one's reachability through the shared network service
 * helper, or updates the sending router itself when the list is empty. It then rewinds the read
 * cursor to the message-type byte and rebroadcasts the message on every data link except the one
 * it arrived on.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.Arrays;

public class RouterAvailabilityToNetworkServiceExecute implements INetworkServiceExecutor
{

    private static final CJTrace trace = new CJTrace(RouterAvailabilityToNetworkServiceExecute.class);
	/**
	 * Each listed network takes two bytes, so the payload size divided by this gives the count;
	 * integer division leaves an odd trailing byte unread.
	 */
	private static final int NUM_BYTES_NETWORK_NUMBER = 2;

	private BACnetNetLayer myNetworkLayer;
	private BACnetProtocol myProtocol;
	private final  int supportedMessageType;
	private NetworkReachability reachabilityState;

	public RouterAvailabilityToNetworkServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol, int supportedMessageType)
	{
		myNetworkLayer = netLayer;
		myProtocol = protocol;
		this.supportedMessageType = supportedMessageType;
		setReachability(this.supportedMessageType);
	}

    public boolean execute(int messageType, BACnetPacket packet) throws CommException
    {
    	// False tells the caller that this executor did not handle the message.
    	if (messageType != supportedMessageType)
    		return false;

    	// Example: a 6-byte payload gives 3 networks, while an empty payload gives an empty array
    	// and takes the router-level branch below.
    	int[] queryNetworks = new int[packet.getPacketSize()/NUM_BYTES_NETWORK_NUMBER];

    	//remember the cursor one byte back, at the network-layer message type
    	int messageTypeCursorPoint = packet.getReadCursor() - 1;

    	if (queryNetworks.length > 0)
    	{
    		for (int i = 0; i<queryNetworks.length; i++)
   			{
    			// readNetwork advances the cursor, so networks are read and updated in payload
    			// order.
    			queryNetworks[i] = packet.readNetwork();
    			NetworkServiceHelper.NETWORK_SERVICE_HELPER.updateReachability(queryNetworks[i], reachabilityState, myProtocol);
   			}
    	}
    	else
    	{
    		// With no networks listed, reachability is updated for the router that sent the packet
    		// rather than for specific networks.
    		NetworkServiceHelper.NETWORK_SERVICE_HELPER.updateRouterReachability(packet, reachabilityState, myProtocol);
    	}

   		//rewind the cursor to the saved point before forwarding on the message
   		packet.setReadCursor(messageTypeCursorPoint);
   		// The interface the packet arrived on is passed as origNetwork so that link is skipped.
   		sendLocalBroadcast(packet, packet.getSourceInterface());

   		if (trace.verbose)
   		{
			switch (supportedMessageType)
			{
	   			case 4:
	   				trace.info("ROUTER-BUSY-TO-NETWORK received: network(s) = " + Arrays.toString(queryNetworks));
	   	   			break;
	   			case 5:
	   				trace.info("ROUTER-AVAILABLE-TO-NETWORK received: network(s) = " + Arrays.toString(queryNetworks));
	   				break;
   			}
   		}

    	return true;
    }

	/**
	 * Type 4 marks networks busy and 5 marks them available; any other type gets IGNORE, but
	 * execute still forwards it.
	 */
	private void setReachability(int supportedMessageType)
	{
		switch (supportedMessageType)
		{
			case 4:
				reachabilityState = NetworkReachability.BUSY;
				break;
			case 5:
				reachabilityState = NetworkReachability.AVAILABLE;
				break;
			default:
				reachabilityState = NetworkReachability.IGNORE;
		}
	}

   private void sendLocalBroadcast(BACnetPacket incomingPacket, int origNetwork) throws CommException
   {
	   // Every data link except the originating one gets a copy, so with a single data link
	   // nothing is sent.
	   for (BACnetDataLinkManager.DataLinkInfo dlinfo : myProtocol.getDataLinkManager().getDataLinkInfoList())
	   {
	       //do not send the request back onto the originating network
		   if (dlinfo.networkNumber == origNetwork) continue;
		   if (trace.verbose) trace.info("Send RouterAvailablityToNetwork to " + dlinfo.networkNumber);
		   NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(myNetworkLayer, incomingPacket, dlinfo.networkNumber);
	   }
   }

	public int getMessageType()
	{
		return supportedMessageType;
	}
}
