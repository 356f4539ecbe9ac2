/*
 * Adds lookups on top of Context that the discoverers need: this host's home network number, its
 * home MAC address, a device object describing this host, and a Who-Is-Router request.
 */
package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.BACnetEnvironment;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;

/**
 * Context subclass only used to contain discover specific functionality/data required outside of discovery.
 * Also gives discovery its own auto-fail timeout.
 */
public class DiscoveryContext extends Context
{
	/**
	 * Builds from a BACnetEnvironment; being protected, only subclasses and this package can call
	 * it.
	 */
	protected DiscoveryContext(BACnetEnvironment env)
	{
		super(env);
	}
	public DiscoveryContext(final Context context)
	{
		super(context);
	}
	@Override
	public long getDefaultAutoFailTimeout()
	{
		// Replaces the inherited default auto-fail timeout with 6.
		return 6;
	}
	/**
	 * The request processor is cast to BACnetClientRequestProcessor, so any other processor type
	 * raises ClassCastException here.
	 */
	public void sendWhoIsRouter(int toNetwork)
	{
		((BACnetClientRequestProcessor) getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(toNetwork);
	}
	public int getHomeNetwork()
	{
		// Read from the data-link manager on every call, never cached.
		BACnetDataLinkManager manager = getClientProcessor().getProtocol().getDataLinkManager();
		return manager.getHomeNetworkNumber();
	}
	public MACAddress getHomeAddress(){
		BACnetDataLinkManager manager = getClientProcessor().getProtocol().getDataLinkManager();
		byte[] myHomeAddress = manager.getHomeDataLink().getAddress().getMacAddress();
		return MACAddressImpl.create(myHomeAddress);
	}
	public BACnetDevice getCurrentDeviceObject(){
		// Builds a new device object on each call from this host's own device id, home network and
		// home MAC address.
		return new BACnetDeviceImpl(this, getClientProcessor().getProtocol().getDevice().getObjid(),
				getHomeNetwork(), getHomeAddress());
	}
}
