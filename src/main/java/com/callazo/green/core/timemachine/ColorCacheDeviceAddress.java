package com.callazo.green.core.timemachine;

/**
 * Address of a color cache device.
 */
public interface ColorCacheDeviceAddress
{
	/**
	 * Device instance id of the cache device.
	 */
	public int getDeviceInstanceId();
}
