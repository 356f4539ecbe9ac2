/*
 * Wraps a CJTimeContent and moves it to and from ASNBuffer in its ASN byte form, using this
 * object's context tag for both encoding and decoding.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeContent;

public class BACnetTime extends AbstractEncodable
{
CJTimeContent time = new CJTimeContent();


public BACnetTime()
	{
	}

public BACnetTime(int context, boolean can_be_context)
	{
	super(context, can_be_context);
	}

/**
 * Builds from raw ASN bytes without a context tag argument; BACnetTimeStamp uses this for its
 * tag-0 alternative and for the time half of setDateTime.
 */
public BACnetTime(byte[] asn)
	{
	this.time = new CJTimeContent();
	time.fromASN(asn);
	}

public CJTimeContent getTime()
	{
	return time;
	}

//-------------------------------------------------------------------------------
@Override
public void encodeProperty(ASNBuffer buf) throws CommException
	{
	buf.encodeTime(getContext(), time.toASN(), 4);
	}

//-------------------------------------------------------------------------------
@Override
public void decodeProperty(ASNBuffer buf) throws CommException
	{
	byte[] asn = buf.decodeTime(getContext());
	// A new CJTimeContent replaces the old one, so any reference previously returned by getTime
	// keeps the earlier time.
	time = new CJTimeContent();
	time.fromASN(asn);
	}

@Override
public String toString()
	{
	return "TIME:" + time.toString();
	}
}
