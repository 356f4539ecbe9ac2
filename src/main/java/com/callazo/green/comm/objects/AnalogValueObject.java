/*
 * An analog value object that is also a network point: a NetworkPointObject holds the point
 * settings (poll interval, COV, path, enabled, subscribe interval), and the interface getters
 * delegate to it. Property encode and decode go to the network point first, which returns true
 * when it handled the property; if it returns false, the analog base handles it. Its optional
 * properties are added to the base list, and notifyListeners passes changes on to the base
 * listeners.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.Properties;

public class AnalogValueObject extends AnalogObject implements INetworkPoint
{
	NetworkPointObject npObject;
	
	public AnalogValueObject(int instance)
	{
		super(instance);
		this.setDescription("analog-value");
		// Created after the base constructor, so it must not be used by anything the base
		// constructor calls.
		npObject= new NetworkPointObject(this);
	}

	@Override
	public int getObjectType()
	{
		return 2;
	}
	@Override
	public String getShortName()
	{
		return "AV";
	}

	@Override
	public int getPoll_interval()
	{
		return npObject.getPoll_interval();
	}
	@Override
	public boolean isCOV()
	{
		return npObject.isCOV();
	}
	@Override
	public String getPath()
	{
		return npObject.getPath();
	}
	@Override
	public boolean isEnabled()
	{

		return npObject.isEnabled();
	}
	@Override
	public int getSubscribeInterval()
	{
		return npObject.getSubscribeInterval();
	}

	@Override
	public BACnetObjectEx getHostObject()
	{
		return this;
	}	


	@Override
	public void loadProperties(Properties p)
	{
		// The network point settings are loaded before the base reads the object name.
		npObject.loadProperties(p, this.getShortName(), this.getInstance());
		super.loadProperties(p);
	}	
	
	@Override
	public void restoreObject(Properties props)
	{
		super.restoreObject(props);
	}
	
	
	@Override
	public int[] getOptionalPropids()
	{	// the object's own optional properties plus those of the network point
		int[] mylist= new int[ 0 ];
		// The empty array set above is replaced at once by the base list.
		mylist= super.getOptionalPropids();

		mylist= BACnet.concatArrays(mylist, npObject.getOptionalPropids());

		return mylist;
	}

	
	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
	{
		// A property the network point handles is never passed to the base class, so it hides any
		// base handling of the same id.
		if( !npObject.encodeProperty(p, propid, index) )
			super.encodeProperty(p, propid, index);
	}
	
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
	{
		if( !npObject.decodeProperty(p, propid, index, priority) )
			super.decodeProperty(p, propid, index, priority);
	}

	@Override
	public void notifyListeners(int propid, Object value)
	{	
		// No status flags are sent with these changes, so listeners get null.
		OnChange(propid, value, null);
	}
}
