/*
 * Holds one name-to-object binding within a device, keeping the device id, the object name and the
 * object id, for display and lookup through its getters.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.CommUtility;

public class BACnetObjectBinding
{
	int devid;
	String name;
	int objid;

	public BACnetObjectBinding(int in_devid, String in_name, int in_objid)
	{
		this.devid = in_devid;
		this.name = in_name;
		this.objid = in_objid;
	}

	public BACnetObjectBinding()
	{
		// The no-argument form marks the object id as -1; the device id stays 0 and the name stays
		// null.
		this.objid = -1;
	}

	public String toString()
	{
		return ("In " + BACnetDebug.tsObjid(devid) + ", " + name + " = " + BACnetDebug.tsObjid(objid));
	}

	public String getObjIDAsString()
	{
		return CommUtility.intToString(objid);
	}

	public int getObjID()
	{
		return objid;
	}

	public int getDevID()
	{
		return devid;
	}

	public String getName()
	{
		return name;
	}
}
