package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;

import java.util.StringTokenizer;

public class BACnetURLHelper
{
	String url;
	int devid;
	int objid;
	int propid;
	int index= -1;
	int priority= -1;

	public BACnetURLHelper(String url)
	{
		this.url= url;
		parse();
	}

	public int getDevid()
	{
		return devid;
	}

	public int getObjid()
	{
		return objid;
	}

	public int getPropid()
	{
		return propid;
	}


	private void parse()
	{
		if (!url.startsWith("bacnet"))
			return;
		String address = url.substring(9);

		// The priority is removed first so that "@8" does not end up inside the property token.
		address = pickOffPriority(address);

		StringTokenizer tokens = new StringTokenizer(address, "/");

		String device = tokens.nextToken();
		// Throws NumberFormatException for a non-numeric device; the parsed number itself is
		// discarded.
		Integer.parseInt(device);	// device must be numeric
		device = "8:" + device;
		devid = BACnet.stringToInt(device);

		String object = tokens.nextToken();

		objid = BACnet.stringToInt(object);
		String property = "";
		if( tokens.hasMoreTokens() )
			property = tokens.nextToken();
		// With no property token the present value is used.
		if (property.isEmpty())
		{
			propid = BACnet.PROPID_PRESENT_VALUE;
		}
		else
		{
			try 
			{
				// A numeric property is used as is; otherwise it is looked up by name, and 0 means
				// that lookup failed.
				propid = Integer.parseInt(property);
			} catch (NumberFormatException ex)
			{
				propid = BACnetPropertyIdentifier.getProtocolValue(property);
			}
		}
		if( propid == 0 )	//property was not found
			System.out.println("Property " + property + " was not found.");
	}	

	private String pickOffPriority(String url)
	{
		int atIndex = url.indexOf("@");
		// An "@" at position 0 is ignored; an unparsable priority keeps -1 but the suffix is still
		// removed, e.g. "12/x@y" becomes "12/x".
		if (atIndex > 0)
		{
			try
			{
				priority = Integer.parseInt(url.substring(atIndex + 1));
			}
			catch(NumberFormatException e) 
			{
                
			}
			url = url.substring(0, atIndex);
		}
		return url;
	}
	
}
