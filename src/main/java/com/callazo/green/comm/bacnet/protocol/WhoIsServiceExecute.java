package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class WhoIsServiceExecute implements IBACnetServiceExecutor
	{
	private static final CJTrace trace =
			new CJTrace(WhoIsServiceExecute.class);

	/**
	 * Replies with I-Am when no limits are given or when this device's instance lies within the
	 * inclusive limits.
	 */
	@Override
	public void execute(
			BACnetServer server,
			BACnetPacket p_in) throws CommException
		{
		int objid = server.getDevice().getObjid();
		int instance = BACnet.getObjidInstance(objid);

		if(trace.verbose)
			{
			trace.info("Who-Is:  ");
			}

		// If a limit is defined, check if our instance is in range, if so, continue, otherwise return
		if(p_in.isContext(0))
			{
			int low_limit = p_in.decodeUnsigned(0);
			int high_limit = p_in.decodeUnsigned(1);

			if(trace.verbose)
				trace.info(
						"low_limit=" + low_limit + " high_limit=" + high_limit + " ");
			if(instance > high_limit || instance < low_limit)
				{
				if(trace.verbose)
					trace.info("(not in range)");
				return;
				}
			}

		BACnetPacket incoming = p_in;
		if(incoming.getSourceAddress() != null)
			incoming.setDestinationAddress(new BACnetAddress(
					((BACnetAddress) incoming.getSourceAddress()).getNetwork(),
					null));
		else
			// no source address, use the default network number of 65535
			incoming.setDestinationAddress(new BACnetAddress(65535, null));

// set source address of local BACnet DataLink as this-iam originated packet
// local broadcast, set source address to null.
		if(p_in.getSourceInterface() == ((BACnetAddress)server.myProtocol.getDataLinkManager().getHomeDataLink().getAddress()).getNetwork())
			incoming.setSourceAddress(null);
		else
			incoming.setSourceAddress(server.myProtocol.getDataLinkManager().getHomeDataLink().getAddress());
		incoming.setDLDestinationAddress(null);

		server.getDevice().sendIAmResponse(incoming, server);
		}
	}
