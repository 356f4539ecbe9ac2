/*
 * Builds the cache-map key for a hardware device node, choosing the CMnet or BACnet address type
 * by the node's runtime class. It returns null when the node is neither type, or when reading the
 * CMnet attributes or site raises a CJException; both cases trace an error, so callers must handle
 * null.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreSiteNode;

public class ColorCacheDeviceAddressFactory
{
	private static final CJTrace trace = new CJTrace(ColorCacheDeviceAddressFactory.class);
	
	public static ColorCacheDeviceAddress create(CoreHWDevice colorCacheDeviceNode)
	{
		ColorCacheDeviceAddress newInstance = null;
		try {
			if (colorCacheDeviceNode instanceof CoreCMnetHWDevice) {
				CoreCMnetHWDevice cmnetCacheDeviceNode = (CoreCMnetHWDevice) colorCacheDeviceNode;
                CoreSiteNode siteNode = (CoreSiteNode)colorCacheDeviceNode.findMySite();

                // The CMnet address takes the device number, the device's MAC_ADDRESS attribute as
                // the gateway, and the enclosing site's SITE_NUMBER, with -1 passed as the default
                // for each attribute.
                newInstance = new CMnetColorCacheDeviceAddress(colorCacheDeviceNode.getDeviceNumber(),
                                                               cmnetCacheDeviceNode.getIntAttribute(CoreNodeConstants.MAC_ADDRESS, -1),
                                                               siteNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER, -1));
			} else if (colorCacheDeviceNode instanceof CoreBACnetHWDevice) {
				// A BACnet address needs only the device number, so no site lookup is done here.
				newInstance = new BACnetColorCacheDeviceAddress(colorCacheDeviceNode.getDeviceNumber());
			} else {
				trace.error("Unable to create a ColorCacheDeviceAddress instance. CoreHWDevice node is: " 
						+ colorCacheDeviceNode.getClass());
			}
		} 
		catch (CJException excp)
		{
			trace.error("Unable to resolve site while creating a ColorCacheDeviceAddress instance. CoreHWDevice node is: " 
					+ colorCacheDeviceNode.getClass());
		}
		// The value is still null here if either failure branch above was taken.
		return newInstance;
	}
}
