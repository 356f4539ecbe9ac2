/*
 * Builds a text report of a device's BACnet address bindings and alarm recipients and shows it in
 * a browser popup. execute reads the device-address-binding property into a sorted map, falling
 * back to position-based ReadRange requests when the device cannot segment, and formats each
 * entry. For Mpx or Gen5 devices it also reads the first Notification Class 1 recipient and checks
 * it against the bindings and the site's instance-override target. It then lists the device's
 * other alarm recipients. Any CJException from these steps replaces the whole report with a single
 * error line.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.ObjectUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.RecipientListHelper;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShowBindings extends AbstractCommand
{

	/**
	 * Emits one line per binding in the map's key order, which for a TreeMap is string order. Each
	 * key is turned back into an object id so it can be compared with the two ids execute built
	 * with makeObjid: the alarm device id gets the product name, the event recipient id gets a
	 * local-server note, and any other id is looked up in the device cache or marked as not in the
	 * database.
	 */
	private String generateBindingText(Map<String, BACnetAddress> bindings, int wcAlarmDevId, int wcDevId, CoreDataSession session)
	{
		String result = "";
		
		for (String devId : bindings.keySet())
		{
			BACnetAddress addr = bindings.get(devId);
			result += devId + " --> " + addr.toString(MediaType.UNKNOWN);
			
			int devIdVal = BACnet.stringToInt(devId);
			if (devIdVal == wcAlarmDevId)
				result += "\t" + CJProduct.getDistProductName();
			else if (devIdVal == wcDevId)
				result += "\t*** Local Server, NOT BACnet Alarm Recipient Instance";
			else {
				// The cache is searched with the intToString form of the id rather than with the
				// display-form map key.
				String normalizedDevId = BACnet.intToString(devIdVal);
				try {
					CoreNode devNode = DeviceAndObjectCache.findDeviceNode(session, normalizedDevId);
					result += "\t" + devNode.getDisplayName() + " (" + devNode.getPath() + ")";
				}
				catch(CoreNotFoundException e){
					result += "\t*** not in database";
				}
			}
			result += "\r\n";
		}
		return result;
	}

	/**
	 * Returns the first Notification Class 1 recipient as text: a device in display form when the
	 * choice is "0", otherwise "network:MAC". It returns an empty string for a non-BACnet device,
	 * an empty recipient list, or on any CJException, and execute treats that empty string as not
	 * configured.
	 */
	private String getNC1Recipient(CoreHWDevice device)
	{
		String result = "";
		try
		{
			// Is this a BACnet device?
			if (!(device instanceof CoreBACnetHWDevice))
				// It is not.  Just return an empty string for the Recipient Status
				return result;
				
			RecipientListHelper helper = new RecipientListHelper((CoreBACnetHWDevice)device);
		
			CoreNode recipientList = helper.findMyRecipientList();
		
			CoreNode member = helper.findOrCreateFirstChild(recipientList, false);
			if (member != null) // list isn't empty
			{	
				CoreNode recipient = helper.getRecipient(member);

				if ("0".equals(helper.getChoice(recipient))) {
					// Device
					String nc1Dev = helper.getRecipientDevice(recipient).getValueString();
					// Round-trips through stringToInt so the text has the same intToDisplayString
					// form as the binding map keys, which lets checkAlarmRecipientStatus find it
					// with containsKey.
					result = BACnet.intToDisplayString(BACnet.stringToInt(nc1Dev));
				}
				else {
					// Address
					CoreNode addrNode = helper.getRecipientAddress(recipient);
					int net = helper.getNetwork(addrNode);
					byte[] macBytes = CoreOctetStringNode.stringToByteArray(helper.getMacAddressNode(addrNode).getValueString());
					result = net + ":" + CJCommUtility.createMacAddressString(macBytes, MediaType.UNKNOWN, 47808);
				}
			}
		}

		catch (CJException e)
		{
			// Do nothing!
		}

		return result;
	}
	
	/**
	 * Compares the NC1 recipient text with the notification target the site's instance override
	 * gives for the device, returning warning lines or an empty string. With an empty nc1Result,
	 * nc1DevId stays -1, so a device target always produces the warning.
	 */
	private String checkInstanceOverrideStatus(CoreNode site, CoreNode device, String nc1Result)
	{
		String result = "";
		
		int nc1DevId = -1;
		if (nc1Result.contains("DEV"))
		{
			nc1DevId = BACnet.stringToInt(nc1Result);
		}
		
		try
		{
			if (Feature.InstanceOverrides.isSupported() && InstanceOverride.getAutoManageNC1())
			{
				InstanceOverride.NotificationObject notObj = InstanceOverride.getSiteNotificationObject(site, device);
				
				// For a device target, the instance is combined with object type 8 into an object
				// id and compared with the id parsed from nc1Result.
				if (notObj.byDevice)
				{
					// Instance means we are targeting a specific device.
					int notInst = BACnet.makeObjid(8, notObj.instance);
					// nc1DevId holds the nc1 BACnet device-object id we are targeting
					if (notInst != nc1DevId)
						result += "\r\n*** Alarms should be delivered to DEV:" + notObj.instance;
				}
				else
				{
					// Targeting a specific address.
					byte[] notBytes = notObj.macAddress;
					// The address target is formatted the same way getNC1Recipient formats an
					// address recipient, so matching targets give equal strings.
					String shouldBe = notObj.network + ":" + CJCommUtility.createMacAddressString(notBytes, MediaType.UNKNOWN, 47808);
					if( (nc1Result == null)||(!nc1Result.equals(shouldBe)) )
					{
						result += "\r\n*** Alarms should be delivered to " + shouldBe;
					}
				}
			}
			
			// This note is added whether or not the instance-override feature is supported. Either
			// caught exception ends the method, returning only the lines already appended.
			if (!InstanceOverride.getAutoManageNC1())
				result += "\r\n*** Auto Manage Notification Class 1 is turned off ***";
		}
		catch (CoreNotFoundException ex) {
			// Do nothing
		}
		catch (CJException e) {
			// Do nothing
		}
		
		return result;
	}

	/**
	 * Any text containing "DEV" is treated as a device recipient and parsed to an object id;
	 * anything else is reported as a MAC address. The binding lookup uses nc1Result itself as the
	 * key, which matches because both strings come from BACnet.intToDisplayString.
	 */
	public String checkAlarmRecipientStatus(String nc1Result, Map<String, BACnetAddress> bindings)
	{
		String result = "";
		int nc1DevId = -1;
		if (nc1Result.contains("DEV"))
		{
			nc1DevId = BACnet.stringToInt(nc1Result);
		}

		// Recipient is a device rather than an address.
		if (nc1DevId != -1) 
		{
			if (!bindings.containsKey(nc1Result)) // Binding not found
				result += "\r\n*** No binding for current event recipient "+ BACnet.intToDisplayString(nc1DevId) + "\r\n*** Will not be able to deliver alarms/trend notifications";
			else
				result += "\r\nAlarms will be sent to "+ BACnet.intToDisplayString(nc1DevId);
		} else {
			result += "\r\nAlarms will be sent to MAC address "+ nc1Result;
		}
		return result;
	}

	/**
	 * Calls getBACnetSystemNetworkNumber only as a probe: an UnsupportedOperationException is
	 * turned into a CJException so the report states that the device is not on a BACnet
	 * connection.
	 */
	private void checkBACnetConnectionType(Connection conn) throws CJException
	{
		try {
			conn.getBACnetSystemNetworkNumber();
		} catch(UnsupportedOperationException ex) {
			throw new CJException("This device is not using a BACnet connection");
		}
	}


	/**
	 * Lists every alarm recipient the device reports except those whose recipient text equals
	 * nc1Result. When execute skipped the NC1 step, nc1Result is empty, so nothing is excluded
	 * unless a recipient's text is empty.
	 */
	private String getRemainingAlarmRecipients(CoreHWDevice device, String nc1Result) throws CJException
	{
		String result = "";

		Connection connection = ConnectionManager.connectTo(device).getConnection();
		checkBACnetConnectionType(connection);

		String devId = device.getDeviceId();

		List<ObjectUtility.AlarmRecipients> alarmRecipients = ObjectUtility.getAlarmRecipients(connection, devId);
		for (ObjectUtility.AlarmRecipients alarmRecipient : alarmRecipients)
		{
			// Exclude the information for the notification class that is being handled by the NC1 object
			if (!alarmRecipient.getRecipient().equals(nc1Result))
				result += "\tNotification Class: " + alarmRecipient.getNotificationInstance() + " --> " + alarmRecipient.getRecipient() + "\r\n";
		}

		return result;
	}


	public ShowBindings() {
	}

	@Override
	public void execute()
	{
		CoreNode node = webBrowserSession.getCurrentLocation();
		
		// Both ids are converted with makeObjid into device object ids so generateBindingText can
		// compare them with the decoded binding keys.
		int wcDevId = CoreHWDevice.getEventRecipientDeviceID(node.getSession());
		int wcAlarmDevId = CoreHWDevice.getSystemDeviceID(node.getSession());
		
		wcDevId = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, wcDevId);
		wcAlarmDevId = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, wcAlarmDevId);
		
		String result = "";
		
		try
		{
			CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
			CoreSiteNode site = (CoreSiteNode)device.findMySite();
			String nc1Result = "";
			
			Map<String, BACnetAddress> bindings = getBindingList(device);
			if (bindings.isEmpty())
				result += "\r\n*** No bindings found in this device ("+ device.getDisplayName() + ")";
			else
				result += generateBindingText(bindings, wcAlarmDevId, wcDevId, device.getSession());
			
			// Only Mpx and Gen5 devices get the NC1 checks; for other devices nc1Result stays
			// empty.
			if (device.isAccessTypeMpx() || device.isAccessTypeGen5())
			{
				nc1Result = getNC1Recipient(device);
				// The override check runs before the empty test so its warnings are appended even
				// when NC1 is not configured.
				String instOverrideResult = checkInstanceOverrideStatus(site, device, nc1Result);

				if (!nc1Result.isEmpty())
				{
					String alarmRecipientStatus = checkAlarmRecipientStatus(nc1Result, bindings);
					result += alarmRecipientStatus;
				}
				else
					result += "\r\n*** Notification Class 1 has not been configured to send alarms from this device.";

				result += instOverrideResult;
			}

			result += "\r\n";
			String additionalAlarmRecipients = getRemainingAlarmRecipients(device, nc1Result);
			if (!additionalAlarmRecipients.isEmpty())
			{
				if (nc1Result.isEmpty())
					result += "\r\nAlarm Recipients Defined in Device: \r\n";
				else
					result += "\r\nAdditional Alarm Recipients Defined in Device: \r\n";

				result += additionalAlarmRecipients;
			}
		}
		catch (CJException e)
		{
			// Any text built before the failure is discarded.
			result = "Cannot read bindings: "+ e.getMessage();
		}

		// CJIO.js escapes the report for the quoted JavaScript string passed to top.popup.
		jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) +"\" )"));
	}

	/**
	 * First reads the whole list in one request, decoding object id and address pairs until
	 * closing tag 3. Keys are display strings, so a repeated object id overwrites the earlier
	 * address.
	 */
	private Map<String, BACnetAddress> getBindingList(CoreHWDevice device) throws CJException
	{
		Map<String, BACnetAddress> rval = new TreeMap<String, BACnetAddress>();

		try {
			ASNBuffer buffer = (ASNBuffer)readProperty(device, BACnet.PROPID_DEVICE_ADDRESS_BINDING, -1);
			while(!buffer.isClose(3)) {
				int objectId = buffer.decodeObjectId(-1);
				BACnetAddress addr = buffer.decodeAddress(-1);
				rval.put(BACnet.intToDisplayString(objectId), addr);
			}
		} catch (BACnetAbortException e)
		{
			// Abort reasons other than missing segmentation support are rethrown to execute.
			if (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue())
			{
				// The device does not support segmented messages; read the list by position instead.
				long flags;
				
				// Fetches ten entries at a time starting at position 1, advancing index once per
				// entry consumed; for example 23 bindings take requests at positions 1, 11 and 21.
				// The loop also stops when a response holds zero items.
				for (int index = 1;; ) // loop until flags says we're done
				{
					ASNBuffer buffer = (ASNBuffer)readRangeByPosition(device, BACnet.PROPID_DEVICE_ADDRESS_BINDING,index,10);
					flags = buffer.decodeBitStringAsLong(3); //read flags
					int itemCount = buffer.decodeUnsigned(4); //Read item count from buffer.
					if (itemCount == 0) break;
					
					buffer.decodeOpen(5);
					while(itemCount-- > 0) {
						index++;
						if (buffer.isClose(5)) break;
						int objectId = buffer.decodeObjectId(-1);
						BACnetAddress addr = buffer.decodeAddress(-1);
						rval.put(BACnet.intToDisplayString(objectId), addr);
					}
					if (flags == 0x2) break; // finished if reached end of list
				}
			}
			else
				throw e;
		}

		return rval;
	}

	/**
	 * Checks that the connection is BACnet before reading, so a non-BACnet device fails with the
	 * CJException from checkBACnetConnectionType.
	 */
	private Buffer readProperty(CoreHWDevice device, int property, int index) throws CJException
	{
		Connection connection = ConnectionManager.connectTo(device).getConnection();

		checkBACnetConnectionType(connection);

		String devId = device.getDeviceId();

		return RPUtility.readProperty(connection, devId, devId, property, index);
	}

	/**
	 * Sends a synchronous ReadRange by position for count entries starting at index and returns
	 * the response buffer held by the container once doSyncRequest returns.
	 */
	private Buffer readRangeByPosition(CoreHWDevice device, int property, int index, int count) throws CJException
	{
		Connection connection = ConnectionManager.connectTo(device).getConnection();

		checkBACnetConnectionType(connection);

		String devId = device.getDeviceId();

		BACnetReadRangeContainer container = new BACnetReadRangeContainer(devId, devId, property);
		container.setByPosition(index, count);
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_RANGE, 20, container, null);
		connection.getClientService().doSyncRequest(request, connection.getTuningParameter(TuningParameter.DOSYNC));

		return container.getBuffer();
	}

}
