/*
 * Identifies a BACnet cache device by its device instance number alone, so it can serve as a
 * hash-map key. Equality and the hash code both depend only on that number, and toString prefixes
 * it with a fixed tag.
 */
package com.callazo.green.core.timemachine;

public class BACnetColorCacheDeviceAddress implements ColorCacheDeviceAddress
{
	int deviceInstanceId;
	
	public BACnetColorCacheDeviceAddress(int deviceInstand)
	{
		this.deviceInstanceId = deviceInstand;
	}

	@Override
	public int getDeviceInstanceId()
	{
		return deviceInstanceId;
	}
	
	@Override
	public String toString()
	{
		return "8:" + deviceInstanceId;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		BACnetColorCacheDeviceAddress that = (BACnetColorCacheDeviceAddress)o;

		if(deviceInstanceId != that.deviceInstanceId)
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return deviceInstanceId;
	}

}
