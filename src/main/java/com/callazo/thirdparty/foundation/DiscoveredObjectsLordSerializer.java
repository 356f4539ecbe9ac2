/*
 * Turns a DiscoveredObjectsLord into a JDOM tree and back. Writing puts a device-list element
 * under the parent, with one device element per device and one object element per object inside
 * it. Reading walks the same layout and adds each device to the lord before its objects, so the
 * objects can be attached to it. During reading, each new device and object is recorded under the
 * unique id stored in the file, for lookup through the find methods afterwards. Those maps belong
 * to the serializer instance and are never cleared, so reusing one instance keeps adding entries.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.BACnetObjectTypeLord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jdom.Attribute;
import org.jdom.Element;

public class DiscoveredObjectsLordSerializer
{
	/**
	 * Four-digit year, two-digit month and day, and 24-hour time to the second. Milliseconds and
	 * time zone are not stored, so a round trip drops milliseconds, and both formatting and
	 * parsing use the default time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

	public static final String DEVICE = "device";
	public static final String OBJECT = "object";
	private static final String ID = "id";
	public static final String UNIQUE_ID = "unique-id";
	private static final String DISCOVERY_DATE_TIME = "discovery-date-time";
	private static final String VENDOR_NAME = "vendor-name";
	private static final String VENDOR_ID = "vendor-id";
	private static final String ADDRESS = "address";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String MODEL = "model";
	private static final String LOCATION = "location";
	private static final String DEVICE_LIST = "device-list";
	
	/**
	 * Filled only while reading and keyed by the unique-id attribute from the file. A repeated key
	 * replaces the earlier entry, and that includes the -1 used when the attribute is missing.
	 */
	private HashMap<Long, DiscoveredObject> uniqueIdToObjectMap = new HashMap<Long, DiscoveredObject>();
	/**
	 * Device counterpart of uniqueIdToObjectMap, filled the same way by readInDiscoveredDevice.
	 */
	private HashMap<Long, DiscoveredDevice> uniqueIdToDeviceMap = new HashMap<Long, DiscoveredDevice>();

	public void writeOutDiscoveredObjectsLord(DiscoveredObjectsLord lord, Element parentElement, ErrorInteraction errorInteraction)
	{
		Element devicesParent = new Element(DEVICE_LIST);
		parentElement.addContent(devicesParent);

		for (DiscoveredDevice device : lord.getAllDevices())
		{
			writeOutDiscoveredDevice(device, devicesParent);
		}
	}

	public void readInDiscoveredObjectsLord(DiscoveredObjectsLord lord, Element parentElement, ErrorInteraction errorInteraction)
	{
		// A parent without a device-list reads as no devices and leaves the lord and the maps
		// unchanged.
		Element devicesParent = parentElement.getChild(DEVICE_LIST);
		if (devicesParent == null)
		{
			return;
		}
		for (Object deviceAsObject : devicesParent.getChildren(DEVICE))
		{
			Element deviceElement = (Element) deviceAsObject;
			readInDiscoveredDevice(lord, deviceElement);
		}
	}

	private void writeOutDiscoveredDevice(DiscoveredDevice device, Element parentElement)
	{
		Element deviceElement = new Element(DEVICE);
		parentElement.addContent(deviceElement);
		
		deviceElement.setAttribute(ID, device.getId());
		// On reading, the unique id is not passed to addDevice; it only becomes the key in
		// uniqueIdToDeviceMap.
		deviceElement.setAttribute(UNIQUE_ID, Long.toString(device.getUniqueID()));
		deviceElement.setAttribute(NAME, device.getName());
		deviceElement.setAttribute(DESCRIPTION, device.getDescription());
		deviceElement.setAttribute(VENDOR_NAME, device.getVendorName());
		deviceElement.setAttribute(VENDOR_ID, device.getVendorId());
		// A null discovery time writes no attribute, which getDateTimeAttribute reads back as
		// null.
		setDateTimeAttribute(deviceElement, DISCOVERY_DATE_TIME, device.getDiscoveryDateTime());
		deviceElement.setAttribute(LOCATION, device.getLocation());
		deviceElement.setAttribute(MODEL, device.getModel());
		
		for (DiscoveredObject discoveredObject : device.getAllObjects())
		{
			writeOutDiscoveredObject(discoveredObject, deviceElement);
		}
	}
	
	private void readInDiscoveredDevice(DiscoveredObjectsLord lord, Element deviceElement)
	{
		String id = deviceElement.getAttributeValue(ID);
		// A missing unique-id falls back to -1. A present but non-numeric value makes
		// Long.parseLong throw NumberFormatException, which ends the whole read.
		long uniqueId = getAttributeAsLong(deviceElement, UNIQUE_ID, -1L);
		String name = deviceElement.getAttributeValue(NAME);
		String description = deviceElement.getAttributeValue(DESCRIPTION);
		String vendorName = deviceElement.getAttributeValue(VENDOR_NAME);
		String vendorId = deviceElement.getAttributeValue(VENDOR_ID);
		Calendar dateTime = getDateTimeAttribute(deviceElement, DISCOVERY_DATE_TIME);
		String location = deviceElement.getAttributeValue(LOCATION);
		String model = deviceElement.getAttributeValue(MODEL);
		
		// The device is created before its objects are read, because each object is added with
		// this device as its parent.
		DiscoveredDevice device = lord.addDevice(id, name, description, vendorName, vendorId, dateTime, location, model);
		
		uniqueIdToDeviceMap.put(uniqueId, device);
		
		for (Object objectDeviceAsObject : deviceElement.getChildren(OBJECT))
		{
			Element objectElement = (Element) objectDeviceAsObject;
			
			readInDiscoveredObject(lord, device, objectElement);
		}
	}
	
	private void writeOutDiscoveredObject(DiscoveredObject object, Element parentElement)
	{
		Element objectElement = new Element(OBJECT);
		parentElement.addContent(objectElement);
		
		// The object's instance number goes into the same id attribute that devices use for their
		// string id, and readInDiscoveredObject parses it back as an int.
		objectElement.setAttribute(ID, Integer.toString(object.getInstanceNumber()));
		objectElement.setAttribute(UNIQUE_ID, Long.toString(object.getUniqueID()));
		objectElement.setAttribute(NAME, object.getName());
		objectElement.setAttribute(DESCRIPTION, object.getDescription());
		// The type is stored as its integer value and turned back into a BACnetObjectType through
		// BACnetObjectTypeLord on read.
		objectElement.setAttribute(TYPE, Integer.toString(object.getObjectType().getValue()));
		setDateTimeAttribute(objectElement, DISCOVERY_DATE_TIME, object.getDiscoveryDateTime());
	}

	private void readInDiscoveredObject(DiscoveredObjectsLord lord, DiscoveredDevice parentDevice, Element objectElement)
	{
		int instanceNumber = JDomUtility.getAttributeAsInt(objectElement, ID, -1);
		long uniqueID = getAttributeAsLong(objectElement, UNIQUE_ID, -1L);
		String name = objectElement.getAttributeValue(NAME);
		String description = objectElement.getAttributeValue(DESCRIPTION);
		int typeNumber = JDomUtility.getAttributeAsInt(objectElement, TYPE, -1);
		Calendar dateTime = getDateTimeAttribute(objectElement, DISCOVERY_DATE_TIME);
		
		BACnetObjectType objectType = BACnetObjectTypeLord.getObjectType(typeNumber);
		
		DiscoveredObject object = lord.addObject(parentDevice, instanceNumber, name, description, objectType, dateTime);
		
		uniqueIdToObjectMap.put(uniqueID, object);
	}
	
	public static void setAttributeAsBoolean(Element element, String attribute, boolean value)
	{
		if (value)
		{
			element.setAttribute(attribute, "true");
		}
		else
		{
			element.setAttribute(attribute, "false");
		}
	}
	
	/**
	 * Only the exact text "true" gives true, so "TRUE", "yes" or an empty value all give false.
	 * The default applies only when the attribute is absent.
	 */
	public static boolean getAttributeAsBoolean(Element element, String attributeName, boolean defaultValue)
	{
		Attribute attribute = element.getAttribute(attributeName);
		if (attribute == null)
		{
			return defaultValue;
		}

		return "true".equals(attribute.getValue());
	}
	
	public static void setDateTimeAttribute(Element element, String attribute, Calendar value)
	{
		if (value == null)
		{
			return;
		}

		String textValue = DATE_FORMAT.format(value.getTime());
		element.setAttribute(attribute, textValue);
	}
	
	public static Calendar getDateTimeAttribute(Element element, String attributeName)
	{
		Attribute attribute = element.getAttribute(attributeName);
		if (attribute == null)
		{
			return null;
		}

		String value = attribute.getValue();
		// Blank or whitespace-only text counts as no date, the same as a missing attribute.
		if (value == null || "".equals(value.trim()))
		{
			return null;
		}
		
		try
		{
			// Text that does not fit DATE_FORMAT prints a stack trace and yields null instead of
			// ending the read.
			Date date = DATE_FORMAT.parse(value);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static long getAttributeAsLong(Element element, String attribute, long defaultValue)
	{
		// The value is neither trimmed nor checked, so " 5" or "abc" throws NumberFormatException
		// out of this method.
		String value = element.getAttributeValue(attribute);
		if (value == null)
		{
			return defaultValue;
		}

		return Long.parseLong(value);
	}
	
	/**
	 * Returns null for any id not seen by a read on this instance, so call it only after
	 * readInDiscoveredObjectsLord.
	 */
	public DiscoveredObject findObjectBySerializedUniqueID(long uniqueID)
	{
		return uniqueIdToObjectMap.get(uniqueID);
	}
	
	public DiscoveredDevice findDeviceBySerializedUniqueID(long uniqueID)
	{
		return uniqueIdToDeviceMap.get(uniqueID);
	}

	public interface ErrorInteraction
	{
		void reportError(String errorMessage);
	}
}
