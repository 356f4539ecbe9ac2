/*
 * Lists the devices affected by a download option on the session's current device. The request's
 * scope and grouping attributes choose the option, a helper finds the devices to change, and each
 * device becomes an EquipmentNode holding a display path. The reply always holds exactly one
 * Equipment root. Its children are those nodes, and the list is empty when the current device is
 * not a BACnet device or the lookup throws.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.web.ajax.bean.Equipment;
import com.callazo.green.web.ajax.bean.EquipmentNode;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.coreaccess.valuebinders.DownloadOptionValueBinder;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;

public class AffectedDevicesRegistrant extends Registrant {

	public AffectedDevicesRegistrant(WebBrowserSession wbs) {
		super(wbs);
	}

	@Override
	public List process(MessagePayload requestPayload)
	{
		List<Equipment> messagePayloads = new ArrayList<Equipment>();

		Equipment root = new Equipment();
		List<EquipmentNode> devicePayloadList = new ArrayList<EquipmentNode>();
		try
		{
			List<CoreNode> affectedDevices = getAffectedDevices(requestPayload);
			for (CoreNode affectedDevice: affectedDevices)
			{
				devicePayloadList.add(createValue(affectedDevice));
			}

		}
		catch (CoreNotFoundException e)
		{
			// Only getAffectedDevices throws CoreNotFoundException, so on this path no children
			// were added, and an empty root is still returned.
			e.printStackTrace();
		}

		root.setChildren(devicePayloadList);

		messagePayloads.add(root);
		return messagePayloads;
	}

	private List<CoreNode> getAffectedDevices(MessagePayload requestPayload)
		throws CoreNotFoundException
	{
		List<CoreNode> affectedDevices = new ArrayList<CoreNode>();
		CoreHWDevice device = (CoreHWDevice) (wbs.getCurrentLocation().findMyDevice());

		if(device instanceof CoreBACnetHWDevice)
		{
			DownloadOptionHelper helper = new DownloadOptionHelper();
			DownloadOptionHelper.OptionScope option = getOption(requestPayload);

			affectedDevices = helper.findDevicesToChange((CoreBACnetHWDevice)device, option);
		}
		return affectedDevices;
	}

	private DownloadOptionHelper.OptionScope getOption(MessagePayload requestPayload)
	{
		String scope = requestPayload.getContentRoot().attributeValue("scope");
		String grouping = requestPayload.getContentRoot().attributeValue("grouping");
		// Both attribute values are passed as read, which is null when an attribute is absent; the
		// binder maps them to a scope.
		return DownloadOptionValueBinder.getScope(scope, grouping);
	}

	private EquipmentNode createValue(CoreNode affectedDevice)
	{
		EquipmentNode nextNode = new EquipmentNode();
		try
		{
			BacnetDiscoveryDataAccessLayer dataAccess = new BacnetDiscoveryDataAccessLayer(affectedDevice.getSession());
			DataEntry entry = dataAccess.queryById(affectedDevice.getDbidObject());
			// The display path comes from the discovery data entry stored under the device's
			// database id.
			String displayPath = (String) entry.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
			nextNode.setDisplaypath(displayPath);

		}
		catch (DataEntryNotFoundException e)
		{
			// Without a discovery entry, the node's own display path is used instead.
			nextNode.setDisplaypath(affectedDevice.getDisplayPath());
		}

		return nextNode;
	}
}
