/*
 * Answers a port information request (network message type -126) with a reply that lists every
 * data link of the protocol. execute decodes the request into a new PortInfoHelper and adds one
 * port entry per data link, using the device's maximum accepted APDU length. It then encodes a
 * response addressed to the sender and hands it to the network layer. An empty payload, or a
 * request that fails to decode, returns false and sends no reply.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.PortInfoHelper;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class RouterPortInfoServiceExecute implements INetworkServiceExecutor
{

    private static final CJTrace trace = new CJTrace(RouterPortInfoServiceExecute.class);


	private BACnetNetLayer myNetworkLayer;
	private BACnetProtocol myProtocol;
	private static final int supportedMessageType = -126;
	private PortInfoHelper portInfoHelper;

	public RouterPortInfoServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol)
	{
		myNetworkLayer = netLayer;
		myProtocol = protocol;
	}

    public boolean execute(int messageType, BACnetPacket packet) throws CommException
    {
    	if (messageType != supportedMessageType)
    		return false;

    	if (packet.getPacketSize() != 0)
    	{
			// A fresh helper is made for each request, so ports from an earlier request are not
			// carried over. The field is shared with loadPortInfoDataIntoHelper.
			portInfoHelper = new PortInfoHelper(myProtocol);

			try
        	{
				portInfoHelper.decodeRequest(packet.getAsnBuffer());
			}
        	catch (CommException e)
        	{
				// A decode failure is logged with the sender's address and reported as unhandled
				// rather than rethrown.
				trace.error("PortInfo request not for me.  Dropping it.  From: " + packet.getSourceAddress(), e);
				return false;
			}

			// Ports are gathered only after the request decodes, so a rejected request never
			// collects port data.
			loadPortInfoDataIntoHelper();

    		BACnetPacket responsePacket = portInfoHelper.encodeResponse(packet.getSourceAddress());
    		myNetworkLayer.processOutgoingMessage(responsePacket);
    		return true;
    	}

    	return false;
    }

	public int getMessageType()
	{
		return supportedMessageType;
	}

    private void loadPortInfoDataIntoHelper()
    {
		int maxAPDU = myProtocol.getDevice().getMaxApduLengthAccepted();

		for (BACnetDataLinkManager.DataLinkInfo dataLinkInfo : myProtocol.getDataLinkManager().getDataLinkInfoList())
		{
			ALCRouterInfo.PortInfo portInfo = new ALCRouterInfo.PortInfo(dataLinkInfo, maxAPDU );
			portInfoHelper.addAnotherPort(portInfo);
		}
	}
}
