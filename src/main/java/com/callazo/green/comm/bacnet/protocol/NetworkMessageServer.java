/*
 * Dispatches received network-layer messages by their leading type byte to executors registered
 * per type, and also holds initiators per type that are started and stopped together. Registering
 * a second handler for a type replaces the first. When no executor matches, the initiator
 * registered under type 3 is used to send a reject with reason unknown message, if it is a
 * RejectMessageToNetworkServiceInitiate.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;

public class NetworkMessageServer {

	private static final CJTrace trace = new CJTrace(NetworkMessageServer.class);
	
	// Executors
	private HashMap<Integer,INetworkServiceExecutor> supportedNetworkServiceExecutors = new HashMap<Integer, INetworkServiceExecutor>();

	// Initiators
	private HashMap<Integer,INetworkServiceInitiator> supportedNetworkServiceInitiator = new HashMap<Integer, INetworkServiceInitiator>();

	public void registerServiceExecutor(INetworkServiceExecutor serviceExecutor)
	{
		supportedNetworkServiceExecutors.put(Integer.valueOf(serviceExecutor.getMessageType()), serviceExecutor);
	}

	public void registerServiceInitiator(INetworkServiceInitiator serviceInitiator)
	{
		supportedNetworkServiceInitiator.put(Integer.valueOf(serviceInitiator.getMessageType()), serviceInitiator);
	}

	/**
	 * Returns true only if an executor was registered under that type.
	 */
	public boolean unregisterServiceExecutor(int messageType)
	{
		return supportedNetworkServiceExecutors.remove(Integer.valueOf(messageType)) != null;
	}

	/**
	 * Reading the type byte advances the packet, so executors see the rest of the message. The
	 * result is true only when an executor reports the message processed; the reject path returns
	 * false.
	 */
	public boolean processMessage(BACnetPacket packet) throws CommException
	{
		boolean messageProcessed = false;
		
		// read the message type
		int messageType = packet.readByte();

		// find a suitable service executor
		INetworkServiceExecutor serviceExecutor = findRegisteredMessageServiceExecutor(messageType);
		
		// if there is one ..
		if (serviceExecutor != null)
		{
			// .. execute the message processing
			messageProcessed = serviceExecutor.execute(messageType, packet);
		}
		else
		{
			// message type 3: Reject-Message-To-Network
			INetworkServiceInitiator serviceInitiator = findRegisteredMessageServiceInitiator(3);
			// If no initiator is registered under type 3, or it is of another class, no reject is
			// sent and the message is only traced.
			if (serviceInitiator instanceof RejectMessageToNetworkServiceInitiate)
			{
				RejectMessageToNetworkServiceInitiate serviceInitiate = (RejectMessageToNetworkServiceInitiate) serviceInitiator;
				serviceInitiate.sendReject(packet, NetworkRejectReason.UNKNOWN_NETWORK_MESSAGE);
			}
		}
		
		if (!messageProcessed && trace.verbose)
		{
			trace.info("No service executor for network control message of type " + messageType + ". Dropping message...");
		}
		
		return messageProcessed;
	}
	
	public synchronized INetworkServiceExecutor findRegisteredMessageServiceExecutor(int messageType)
	{
		return supportedNetworkServiceExecutors.get(messageType);
	}

	public synchronized INetworkServiceInitiator findRegisteredMessageServiceInitiator(int messageType)
	{
		return supportedNetworkServiceInitiator.get(messageType);
	}

	/**
	 * Initiators start and stop in HashMap iteration order, which is unspecified.
	 */
	public void startInitiators()
	{
		for(INetworkServiceInitiator initiator : supportedNetworkServiceInitiator.values())
		{
			initiator.start();
		}
	}
	
	public void stopInitiators()
	{
		for(INetworkServiceInitiator initiator : supportedNetworkServiceInitiator.values())
		{
			initiator.stop();
		}
	}
}
