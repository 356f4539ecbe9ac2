package com.callazo.green.addonsupport.bacnet.impl.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.common.CJTrace;

import java.util.List;

/**
 * Encapsulates the process of selecting nearest device to return from an ObjectDeviceDiscovery invocation.
 */
public class NearestDeviceSelecter
{
	private final static CJTrace trace  = new CJTrace(NearestDeviceSelecter.class);
	private final BACnetServer bacnetServer;
	final private DiscoveryContext discoveryContext;

	NearestDeviceSelecter(DiscoveryContext context)
	{
		this.discoveryContext = context;
		this.bacnetServer = context.getServer();
	}

	/**
	 * Selects the nearest device. "Nearest" here is based on whether that device's network number is
	 * the same as our current one. If searchThis is set, the current device is returned when it is in the list.
	 * Otherwise the first looked-up device on our home network is returned, or, if none is on it,
	 * the first device that could be looked up.
	 *
	 * @return the selected device, or null if the list is empty, no device could be looked up or the search failed.
	 */
	BACnetDevice selectNearestDevice(List<Integer> deviceInstances, boolean searchThis)
	{
		try
		{
			BACnetDevice resultDevice = null;
			BACnetDevice savedFirstInListDevice = null;
			if (!deviceInstances.isEmpty())
			{
				if (searchThis)
				{
					resultDevice = foundOnThisDevice(deviceInstances);
					if (resultDevice != null)
						return resultDevice;
				}
				for (Integer deviceInstance : deviceInstances)
				{
					// Every lookup blocks, so a long list costs one lookup per entry until a
					// home-network device turns up.
					ReadResult<BACnetDevice> testDeviceResult = bacnetServer.getClientAccess().lookupDevice(deviceInstance);
					resultDevice = testDeviceResult.get();
					if (resultDevice == null)
						continue;
					// Only the first device that can be looked up is kept as the fallback; later
					// ones off the home network are dropped.
					if (savedFirstInListDevice == null)
					{
						savedFirstInListDevice = resultDevice;
					}
					int deviceNetNum = resultDevice.getNetwork().getNetworkNumber();
					if (deviceNetNum == discoveryContext.getHomeNetwork())
					{
						return resultDevice;
					}
				}
				return savedFirstInListDevice;
			}
		}
		catch (BACnetException | InterruptedException | ConnectionException e)
		{
			// Any lookup failure ends the whole selection with null, even if an earlier device had
			// already been saved.
			if (trace.on)
				trace.error("No devices found due to error in search: ", e);
			return null;
		}
		if (trace.detail)
			trace.info("No devices found in list.");
		return null;
	}

	/**
	 * Returns the current device for the first instance in the list that matches it, or null.
	 */
	BACnetDevice foundOnThisDevice(List<Integer> devInsts)
	{
		BACnetDevice nearestDevice = null;
		for (int instance : devInsts)
		{
			nearestDevice = isOnMyDevice(instance);
			if (nearestDevice != null)
				break;
		}
		return nearestDevice;
	}

	/**
	 * Returns the current device if its instance matches the one passed in.
	 *
	 * @param deviceInstance : the device instance to check.
	 * @return Null if the given instance is not the current device's instance.
	 */
	BACnetDevice isOnMyDevice(int deviceInstance)
	{
		BACnetDevice myDevice = discoveryContext.getCurrentDeviceObject();
		if (myDevice.getDeviceIdentifier().getInstance() == deviceInstance)
		{
			return myDevice;
		}
		return null;
	}
}
