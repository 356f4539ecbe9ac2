package com.callazo.green.core.utility;

import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.ArrayList;
import java.util.List;

public class NatUtility
{
	/**
	 * This method is used to get list of all devices that have NAT address on the site node passed in
	 *
	 * @param site Site node for which list of devices to be built
	 * @return List of devices with NAT if it found any otherwise returns empty list
	 */
	public List<CoreBACnetHWDevice> getDevicesWithNatEnabled(CoreSiteNode site)
	{
		List<CoreBACnetHWDevice> devicesWithNat = new ArrayList<>();

		// Returns an empty list when the site does not report devices behind NAT, without scanning
		// networks.
		if(isNatEnabledForDevices(site))
		{
			// IP networks (node type 202) holding hardware devices (node type 233)
			List<CoreNode> ipNets = site.getChildrenByType((short) 202);
			for(CoreNode ipNet : ipNets)
			{
				// Assumes every type 233 child is a CoreBACnetHWDevice; any other node class fails
				// the loop's cast.
				List<CoreBACnetHWDevice> devices = new ArrayList<CoreBACnetHWDevice>((List) ipNet.getChildrenByType((short) 233));
				for(CoreBACnetHWDevice device : devices)
				{
					//If NAT_ADDR available then add otherwise ignore
					if(device.hasAttribute(CoreNode.NAT_ADDRESS))
						devicesWithNat.add(device);
				}
			}
		}

		return devicesWithNat;
	}

	public String getServerNatAddress(CoreDataSession session)
	{
		// Read from the fixed config path; getExpectedNode is used, so a missing node is not
		// turned into null here.
		return session.getExpectedNode("/trees/config/system/event_recipient_address").getValueString();
	}

	public boolean isNatEnabledForDevices(CoreSiteNode site)
	{
		return site.areDevicesBehindNat();
	}

	public boolean isNatEnabledForServer(CoreSiteNode site)
	{
		return site.isServerBehindNat();
	}

	public boolean isNatEnabled()
	{
		return StaticBindingUtility.isNatEnabled();
	}
}
