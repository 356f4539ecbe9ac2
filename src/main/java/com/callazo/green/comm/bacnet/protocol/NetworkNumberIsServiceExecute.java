package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class NetworkNumberIsServiceExecute implements INetworkServiceExecutor
{
	private static final CJTrace trace = new CJTrace(NetworkNumberIsServiceExecute.class);
	// Network-Number-Is network message type
	private static final int executeMessageType = 19;
	
	/**
	 * The network layer and protocol used by this instance.
	 */
	private BACnetNetLayer myNetworkLayer;

	private BACnetProtocol myProtocol;
	public NetworkNumberIsServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol)
	{
		myNetworkLayer = netLayer;
		myProtocol = protocol;
	}

	@Override
	public boolean execute(int messageType, BACnetPacket packet) throws CommException
	{
		boolean rt = false;
		
		if (messageType != executeMessageType)
		{
			// print an error
			String msg = "NNI executor: wrong message type of " + messageType;
			if (trace.general)
			{
				trace.error(msg);
			}

			// nothing else to do
			return rt;
		}
		
		// Only local packets with data are handled; anything else is marked local and left
		// unprocessed.
		if (packet.getLocal_packet() && packet.hasMore())
		{
			// get the data link for the interface
			BACnetDataLink sourceDataLink = myProtocol.getDataLinkManager().getDataLinkByNetworkNumber(packet.getSourceInterface());
			int sourceNetworkNumber = ((BACnetAddress)sourceDataLink.getAddress()).getNetwork();
			int networkNumberInPacket = myNetworkLayer.readNetwork(packet);
			// read the configuration byte
			packet.readByte();
			
			// if we do know the network number now (0 means unknown)
			if(sourceNetworkNumber != 0 && sourceNetworkNumber != networkNumberInPacket)
			{
				// get the DataLinkInfo
				BACnetDataLinkManager.DataLinkInfo dataLinkInfo = myProtocol.getDataLinkManager().getDataLinkInfo(sourceNetworkNumber);
				// set the fact that we have a conflict
				myProtocol.getDataLinkManager().setLastNNIConflictNetworkNumber(sourceNetworkNumber, networkNumberInPacket);
				// notify the listener of the network address conflict
				myNetworkLayer.notifyListeners(15, dataLinkInfo);
				
				String msg = "NNI executor: Conflict network of " + networkNumberInPacket;
				if (trace.general)
				{
					trace.error(msg);
				}
				
			}
			
			BACnetAddress sourceAddressInPacket = new BACnetAddress(networkNumberInPacket, packet.getSourceAddress().getMacAddress());
			
			// Notify listeners of the new network
			myNetworkLayer.notifyListeners(12, sourceAddressInPacket);

			// indicate to the called that the packet has been processed
			rt = true;
		}
		else
		{
			packet.setLocal_packet(true);
			String msg = "NNI executor: packet not processed because it is not a local message or does not contain a valid network number.";
			if (trace.detail)
			{
				trace.info(msg);
			}
		}
		
		return rt;
	}
	
	@Override
	public int getMessageType()
	{
		return executeMessageType;
	}
	
}
