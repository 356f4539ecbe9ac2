package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class WhoIsRouterServiceExecute implements INetworkServiceExecutor
	{
	private static final CJTrace trace = new CJTrace(WhoIsRouterServiceExecute.class);
	private static final int supportedMessageType = 0;
	private BACnetNetLayer myNetworkLayer;
	private BACnetProtocol myProtocol;

	public WhoIsRouterServiceExecute(BACnetNetLayer this_net_layer, BACnetProtocol this_protocol)
		{
		myNetworkLayer = this_net_layer;
		myProtocol = this_protocol;
		}

	/**
	 * Executes a request based upon the message type
	 * @param messageType type of the request
	 * @param incoming incoming message
	 * @return true if the request was processed
	 * @throws CommException
	 */
	@Override
	public boolean execute(int messageType, final BACnetPacket incoming) throws CommException
		{
		// the I-Am-Router-To-Network initiator answers the request
		INetworkServiceInitiator initiator = ((BACnetRouterNetLayer) myNetworkLayer).getNetworkMessageServer().findRegisteredMessageServiceInitiator(1);

		// Returns false unless the type matches and the type-1 initiator is an
		// IAmRouterServiceInitiate.
		if (messageType != supportedMessageType || !(initiator instanceof IAmRouterServiceInitiate) )
		{
			return false;
		}

		int query_network = 0;
		// An empty payload means no network was asked for, the same as query network zero.
		if (incoming.getPacketSize() != 0)
			query_network = myNetworkLayer.readNetwork(incoming);

		if (trace.verbose)
			trace.info("WHO-IS-ROUTER-TO-NETWORK received: network = " + query_network);

		int receiving_DL_network;

		// Source network 0 is treated as a local sender, so the receiving interface number is used
		// instead.
		if (incoming.getSourceAddress() != null
				&& ((BACnetAddress) incoming.getSourceAddress()).getNetwork() != 0)
			{
			// remote network, has network number as part of its address
			receiving_DL_network = ((BACnetAddress) incoming.getSourceAddress()).getNetwork();
			}
		else
			{
			// otherwise use the interface the packet came in on
			receiving_DL_network = incoming.getSourceInterface();
			}

		// if no query value, respond with the routing info
		if (query_network == 0)
			{
			incoming.setSourceAddress(null);
			if (myProtocol.getDataLinkManager().isRouterNetwork(receiving_DL_network))
				{
				((IAmRouterServiceInitiate) initiator).sendRoutingInfo(incoming.getSourceInterface(),
																		receiving_DL_network, null);
				}
			else // receiving network is not a router network, use the broadcast network
				((IAmRouterServiceInitiate) initiator).sendRoutingInfo(incoming.getSourceInterface(),
																		65535, null);
			return true;
			}

		int network_to_use = 0;
		// if he is asking about a router network, answer that question,
		// otherwise look for a data link with a route to it
		if (myProtocol.getDataLinkManager().isRouterNetwork(query_network))
			network_to_use = query_network;
		else
			{
			network_to_use = findNetworkWithRoute(query_network);
			}

		// An unknown network is forwarded only when the packet is local or has no receivedDInfo;
		// either way true is returned.
		if (network_to_use == 0)
			{
			// dont know this network, resend who-is-router-to-network
			// out all other interfaces
			if (incoming.getLocal_packet())
				{
				unknownNetworkWhoIsBroadcast(incoming, query_network, receiving_DL_network);
				return true;
				}
			if(incoming.receivedDInfo == null)
				{
				unknownNetworkWhoIsBroadcast(incoming, query_network, receiving_DL_network);
				return true;
				}
			return true;
			}

		// If we know, and it's not the one asking
		if (network_to_use != 0 && ! (network_to_use == incoming.getSourceInterface()))
			{
			// send I-Am-Router-To-Network to requesting address
			incoming.setSourceAddress(null);
			if (myProtocol.getDataLinkManager().isRouterNetwork(receiving_DL_network))
				initiator.send(incoming,
							   query_network,
							   receiving_DL_network,
							   receiving_DL_network);
			else
				initiator.send(incoming, query_network, receiving_DL_network, 65535);
			}

		return true;
		}

	// return network number if router has a route for this local network value
	private int findNetworkWithRoute(int query)
	    {
	    BACnetRouterAddress ra = null;
	    int network_to_use = 0;
	    for (final BACnetDataLinkManager.DataLinkInfo dlinfo : myProtocol.getDataLinkManager().getDataLinkInfoList())
	    {
	    	ra = dlinfo.myBACnetDataLink.getRoutingTable().getRoute(query);
	    	if (ra == null) continue;
	    	// skip routes that are disconnected
	    	if (ra.getStatus() != NetworkReachability.DISCONNECTED)
	    		{
	    			// router does know how to get to this network, provide network for this DL
	    			network_to_use = dlinfo.networkNumber;
	    			break;
	    		}
	    }
	    return network_to_use;
	    }
	    
	    
	// resend the Who-Is-Router on all networks except the receiving one and the source interface
	private void unknownNetworkWhoIsBroadcast(BACnetPacket incoming, int query_network, int receiving_DL_network) throws CommException
		{
		INetworkServiceInitiator wris = ((BACnetRouterNetLayer) myNetworkLayer).getNetworkMessageServer().findRegisteredMessageServiceInitiator(
				0);
		if (wris == null) return;
		for (final BACnetDataLinkManager.DataLinkInfo dlinfo : myProtocol.getDataLinkManager().getDataLinkInfoList())
		    {
			if (dlinfo.networkNumber == receiving_DL_network) continue;
			if (dlinfo.networkNumber == incoming.getSourceInterface()) continue;
			// Each send gets its own clone, because sending can change the packet's addresses.
			BACnetPacket new_incoming = (BACnetPacket) incoming.clone();
		    if (trace.verbose)
				trace.info("unknown network, resend WhoIsRouter to " + dlinfo.networkNumber);
		    wris.send(new_incoming, query_network, dlinfo.networkNumber, dlinfo.networkNumber);
			}
		}
	
	/**
	 * Message type for the service exector
	 * @return messsage type
	 */
	@Override
	public int getMessageType()
		{
		return supportedMessageType;
		}

	}
