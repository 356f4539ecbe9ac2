/*
 * Finds the licensable hardware devices under a node tree and builds the JSON license-requirements
 * document that describes them. A LicenseDeviceWalker subclass is built with a root node, then
 * start() runs it. The walk hands each device or control program to shouldIncludeDevice and then
 * to processDevice, and the results are read with getDevices. Callers then build per-protocol
 * objects with addProtocolRequirement and add controller entries to an ArrayNode. addRequirements
 * wraps those entries in the top-level object, and getLicenseOutput serializes it. The static
 * mapper, writer and pretty printer are shared by all calls.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LicenseRequirementsUtility
{
	private LicenseRequirementsUtility ()
	{
		// Handled with the static methods
	}

	// Increment this if the format changes, an example would be if we started including devices or microblocks
	private static final int VERSION = 1;
	/**
	 * Keys of each entry in the CONTROLLERS array; REQUIRED_POINTS sits inside each per-protocol
	 * object under PROTOCOLS.
	 */
	private static final String REQUIRED_POINTS_KEY = "REQUIRED_POINTS";
	private static final String CONTROLLER_SN_KEY = "SERIAL_NUMBER";
	private static final String DISPLAY_NAME_PATH_KEY = "DISPLAY_PATH";
	private static final String REFERENCE_NAME_PATH_KEY = "REFERENCE_NAME_PATH";
	private static final String FEATURES_KEY = "LICENSABLE_FEATURES";
	private static final String PROTOCOLS_KEY = "PROTOCOLS";
	private static final String MODEL_KEY = "MODEL";

	/**
	 * Keys of the top-level object filled by addRequirements.
	 */
	private static final String VERSION_KEY = "VERSION";
	private static final String PRODUCT_SN_KEY = "PRODUCT_SN";
	private static final String PRODUCT_OWNER_KEY = "PRODUCT_OWNER";
	private static final String ROOT_KEY = "ROOT";
	private static final String CONTROLLERS_KEY = "CONTROLLERS";

	private static final String EXPORT_REFERENCE_NAME_PATH = "EXPORT_REFERENCE_NAME_PATH";
	private static final String EXPORT_DISPLAY_PATH = "EXPORT_DISPLAY_PATH";

	/**
	 * Assigned in the static block below, after prettyPrinter has been built.
	 */
	private static final ObjectMapper objectMapper;

	/**
	 * Collects the licensable devices whose serial numbers are in the given set.  The {@link #getDevices} method will retrieve the {@link CoreHWDevice}
	 * for each serial number found.
	 */
	public static class DevicesForSerialNumbersCollector extends LicenseDeviceWalker
	{
		/**
		 * Stored as given, so the walk matches against the caller's set.
		 */
		protected final Set<String> serialNumbers;
		/**
		 * Holds the first included device for each serial number and also tells
		 * shouldIncludeDevice which serials are already taken.
		 */
		protected final Map<String, CoreHWDevice> devicesBySerialNumber = new HashMap<>();
		protected final Map<String, CoreHWDevice> unsupportedDevices= new HashMap<>();

		public DevicesForSerialNumbersCollector (CoreNode rootNode, Set<String> serialNumbers)
		{
			super(rootNode);
			this.serialNumbers = serialNumbers;
		}

		@Override
		void processDevice(CoreHWDevice deviceNode, CoreNode initialNode)
		{
			String serialNumber = deviceNode.getAttribute(CoreNode.SERIAL_NUMBER, ""); // don't bother with missing serial numbers, since we're only matching the valid provided ones
			devicesBySerialNumber.put(serialNumber, deviceNode);
		}

		@Override
		boolean shouldIncludeDevice(CoreHWDevice deviceNode)
		{
			String serialNumber = deviceNode.getAttribute(CoreNode.SERIAL_NUMBER, ""); // don't bother with missing serial numbers, since we're only matching the valid provided ones
			// With the set {"A1"} and two devices both carrying A1, the first passes if it
			// supports licensing and the second is rejected because A1 is already a key. A device
			// with no serial number reads as "", so it matches only if "" is in the set.
			if (serialNumbers.contains(serialNumber) && !devicesBySerialNumber.containsKey(serialNumber))
			{
				return supportsLicensing(deviceNode);
			}
			return false;
		}

		public List<String> getSerialNumbersUsed()
		{
			// Returns a new list each call; the order follows the HashMap, not the walk.
			return new ArrayList<>(devicesBySerialNumber.keySet());
		}

		public List<CoreHWDevice> getDevices()
		{
			return new ArrayList<>(devicesBySerialNumber.values());
		}

		public List<CoreHWDevice> getUnsupportedDevices()
		{
			return new ArrayList<>(devicesBySerialNumber.values());
		}
	}

	public static class IntegrationPointCollector extends LicenseDeviceWalker
	{
		/**
		 * LinkedHashMap keeps discovery order, so getDevices lists devices in walk order.
		 */
		protected final Map<String, CoreHWDevice> devices = new LinkedHashMap<>();

		public IntegrationPointCollector (CoreNode rootNode)
		{
			super(rootNode);
		}

		@Override
		protected void processDevice(CoreHWDevice deviceNode, CoreNode initialNode)
		{
			String serialNumber = deviceNode.getAttribute(CoreNode.SERIAL_NUMBER, ""); // Since the software allows for it, collapse devices on missing serial numbers
			// All devices without a serial number share the key "", so only the first of them is
			// kept.
			devices.put(serialNumber, deviceNode);
		}

		@Override
		protected boolean shouldIncludeDevice(CoreHWDevice deviceNode)
		{
			String serialNumber = deviceNode.getAttribute(CoreNode.SERIAL_NUMBER, ""); // Since the software allows for it, collapse devices on missing serial numbers
			if (devices.containsKey(serialNumber))
			{
				// The walk goes top to bottom, so the first (highest) device found for a serial number is kept
				// and any later ones with the same serial number are skipped.
				return false;
			}
			return supportsLicensing(deviceNode);
		}

		public List<CoreHWDevice> getDevices()
		{
			return new ArrayList<>(devices.values());
		}
	}

	public static abstract class LicenseDeviceWalker extends TreeWalker
	{
		/**
		 * Node type codes passed to getChildrenByType, so only children of these types are
		 * visited.
		 */
		public final short[] searchableTypes = {237, 235, 233, 204, 202, 105, 9, 207};

		protected final CoreNode rootNode;

		/**
		 * start() walks from this node, and its session maps each found device before
		 * processDevice.
		 */
		public LicenseDeviceWalker (CoreNode rootNode)
		{
			this.rootNode = rootNode;
		}

		/**
		 * Mostly this class exists to aid the internal walking of the rootNode provided in the constructor, however, lets open it up anyway
		 *
		 * @throws TreeWalkerException if the walk fails
		 */
		public void start() throws TreeWalkerException
		{
			start(rootNode);
		}

		/**
		 * Receives the device mapped into rootNode's session, plus the node that triggered it: the
		 * device itself or a control program.
		 */
		abstract void processDevice(CoreHWDevice deviceNode, CoreNode initialNode);

		/**
		 * Called with the device as found in the walked tree, before it is mapped; both subclasses
		 * use it to drop serial numbers already seen.
		 */
		abstract boolean shouldIncludeDevice(CoreHWDevice deviceNode);


		/**
		 * Process a node and walk any applicable children.
		 *
		 * @param node the node
		 * @throws Exception if any error occurs
		 */
		@Override
		protected void process(CoreNode node) throws Exception
		{
			// A device with several control programs is offered once per program, which is why
			// shouldIncludeDevice must reject repeats.
			if (isControlProgram(node))
			{
				// If we have a program we need to actually process it as a device, so let's find its parent device
				try
				{
					CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
					if (shouldIncludeDevice(device))
					{
						// Maps the found device to its counterpart in rootNode's session, so the
						// stored device belongs to the walker's session.
						CoreHWDevice myDevice = (CoreHWDevice) rootNode.getSession().getCorrespondingCoreNode(device);
						processDevice(myDevice, node);
					}
				}
				catch (CoreNotFoundException ignore)
				{
					// No parent device, so move on
				}
			}
			else if (isDevice(node))
			{
				CoreHWDevice device = (CoreHWDevice) node;
				if (shouldIncludeDevice(device))
				{
					CoreHWDevice myDevice = (CoreHWDevice) rootNode.getSession().getCorrespondingCoreNode(device);
					processDevice(myDevice, node);
				}
			}
			// Descent is separate from inclusion: 233 is both a device and a net container, and
			// 207 is both a program and a geo container. Type 5 permits descent but is not in
			// searchableTypes, so it is never a visited child.
			if (isAllowedToDecendNet(node) || isAllowedToDecendGeo(node))
			{
				walkChildrenList(node.getChildrenByType(searchableTypes));
			}
		}

		private boolean isControlProgram (CoreNode node)
		{
			short type = node.getNodeType();
			return (type == 207);
		}

		private boolean isDevice (CoreNode node)
		{
			short type = node.getNodeType();
			return (type == 204 ||
				type == 237 ||
				type == 235 ||
				type == 233);
		}

		private boolean isAllowedToDecendNet (CoreNode node)
		{
			short type = node.getNodeType();
			return (type == 202 ||
				type == 105 ||
				type == 233 ||
				type == 5);
		}

		private boolean isAllowedToDecendGeo (CoreNode node)
		{
			short type = node.getNodeType();
			return (type == 9 ||
				type == 207 ||
				type == 5);
		}

		/**
		 * A device counts only if its driver supports licenses and its vendor is native; a missing
		 * driver or vendor gives false.
		 */
		boolean supportsLicensing(CoreHWDevice deviceNode)
		{
			try
			{
				DriverInfo driverInfo = DriverInfo.create(deviceNode);
				if (!driverInfo.supportsLicense())
				{
					return false;
				}
				return nativeDeviceSupport(driverInfo);
			}
			catch (CoreNotFoundException ignore)
			{
				return false;
			}
		}

		 /**
		   * Whether the device's vendor is native to this product.
		   *
		   */
		 private boolean nativeDeviceSupport(DriverInfo driverInfo)
		 {
			  // Developer builds accept devices from any vendor
			  if (CJProduct.isDeveloper())
			  {
				  return true;
			  }

			  try
			  {
				  String deviceVendorID = driverInfo.getVendorId();
				  if (Feature.SuperSet.isSupported())
				  {
					  // Superset supports just native equipment from carrier and ALC
					  return VendorIdentifier.carrier.name().equals(deviceVendorID) || VendorIdentifier.alc.name().equals(deviceVendorID);
				  }
				  else
				  {
					  // A substring match against the product's vendor key; a null vendor id gives
					  // false.
					  return deviceVendorID != null && deviceVendorID.contains(CJProduct.getVendorKey());
				  }
			  }
			  catch (CoreNotFoundException ignore)
			  {
				  return false;
			  }
		 }

		public CoreNode getRootNode ()
		{
			return rootNode;
		}
	}

	/**
	 * Objects are indented three spaces per level on new lines, arrays stay on one line, and
	 * entries print as "KEY":value with no spaces around the colon.
	 */
	private static final DefaultPrettyPrinter prettyPrinter = new DefaultPrettyPrinter()
		.withObjectIndenter(new DefaultIndenter("   ", "\n"))
		.withArrayIndenter(new DefaultPrettyPrinter.NopIndenter())
		.withoutSpacesInObjectEntries();
	private final static ObjectWriter objectWriter;

	/**
	 * Static initializers run in textual order, so prettyPrinter is already set here; moving this
	 * block above that field would give the mapper a null printer.
	 */
	static
	{
		objectMapper = new ObjectMapper()
			.configure(SerializationFeature.INDENT_OUTPUT, true)
			.setDefaultPrettyPrinter(prettyPrinter);
		objectMapper.registerModule(new SimpleModule());
		objectWriter = objectMapper.writer();
	}

	public static ObjectNode createObjectNode()
	{
		return objectMapper.createObjectNode();
	}

	public static ArrayNode createArrayNode()
	{
		return objectMapper.createArrayNode();
	}

	/**
	 * addProtocolRequirement(p, "BACnet", 5) sets p.BACnet to {"REQUIRED_POINTS":5}; a repeated
	 * protocol name replaces the earlier object.
	 */
	public static void addProtocolRequirement (ObjectNode protocolsNeedingPoints, String protocolName, int requiredPoints)
	{
		ObjectNode protocolRequirements = createObjectNode();
		protocolRequirements.put(REQUIRED_POINTS_KEY, requiredPoints);
		protocolsNeedingPoints.set(protocolName, protocolRequirements);
	}

	/**
	 * deviceNode must be a CoreBACnetHWDevice because getModelName casts it. The protocols node is
	 * attached itself, so later changes to it show in the output.
	 */
	public static void addControllerRequiringPoints(ArrayNode controllers, CoreNode deviceNode, String serialNumber, ObjectNode protocolsNeedingPoints)
	{
		ObjectNode controllerObj = createObjectNode();
		controllerObj.put(CONTROLLER_SN_KEY, serialNumber);
		controllerObj.put(MODEL_KEY, getModelName(deviceNode));
		controllerObj.put(DISPLAY_NAME_PATH_KEY, deviceNode.getDisplayPath(100));
		controllerObj.put(REFERENCE_NAME_PATH_KEY, deviceNode.getLongPath());

		controllerObj.set(PROTOCOLS_KEY, protocolsNeedingPoints);
		controllers.add(controllerObj);
	}

	/**
	 * Same entry as addControllerRequiringPoints, plus LICENSABLE_FEATURES, which is left out
	 * entirely when featuresEnabled is null.
	 */
	public static void addControllerRequiringLicense(ArrayNode controllers, CoreNode deviceNode, String serialNumber, ArrayNode featuresEnabled, ObjectNode protocolsNeedingPoints)
	{
		ObjectNode controllerObj = createObjectNode();
		controllerObj.put(CONTROLLER_SN_KEY, serialNumber);
		controllerObj.put(MODEL_KEY, getModelName(deviceNode));
		controllerObj.put(DISPLAY_NAME_PATH_KEY, deviceNode.getDisplayPath(100));
		controllerObj.put(REFERENCE_NAME_PATH_KEY, deviceNode.getLongPath());
		if (featuresEnabled != null)
		{
			controllerObj.set(FEATURES_KEY, featuresEnabled);
		}
		controllerObj.set(PROTOCOLS_KEY, protocolsNeedingPoints);
		controllers.add(controllerObj);
	}

	/**
	 * The product serial number and the English owner name come from CJProduct; VERSION lets
	 * readers detect the format.
	 */
	public static void addRequirements (ObjectNode requirements, ArrayNode controllers, String root, String referenceNamePath, String displayPath)
	{
		requirements.put(VERSION_KEY, VERSION);
		requirements.put(PRODUCT_SN_KEY, CJProduct.getSerialNumber());
		requirements.put(PRODUCT_OWNER_KEY, CJProduct.getOwnerName("en"));
		requirements.put(ROOT_KEY, root);
		requirements.put(EXPORT_REFERENCE_NAME_PATH, referenceNamePath);
		requirements.put(EXPORT_DISPLAY_PATH, displayPath);
		requirements.set(CONTROLLERS_KEY, controllers);
	}

	private static String getModelName (CoreNode node)
	{
		// A node that is not a CoreBACnetHWDevice throws ClassCastException here; a missing device
		// definition gives an empty model name.
		CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node;
		String modelName;
		try
		{
			modelName = deviceNode.getDeviceDefinition().getModelName();
		}
		catch (CoreNotFoundException ignore)
		{
			modelName = "";
		}
		return modelName;
	}


	public static String getCleanRequirementsFilename (String filename)
	{
		StringBuilder builder = new StringBuilder(filename.length());
		// Each char that is not a letter or digit becomes "_", so "My Site-1.json" gives
		// "My_Site_1_json". chars() yields UTF-16 units, so a surrogate pair becomes two
		// underscores.
		filename.chars().forEach(value -> {
			if (Character.isLetterOrDigit(value))
			{
				builder.append((char) value);
			}
			else
			{
				builder.append("_");
			}
		});

		return builder.toString();
	}

	public static String getLicenseOutput(ObjectNode objectNode)
	{
		try
		{
			// Applies the custom printer to the shared writer.
			return objectWriter.with(prettyPrinter).writeValueAsString(objectNode);
		}
		catch (JsonProcessingException ignore)
		{
			// Falls back to Jackson's default pretty form, so the output is still produced but
			// spaced differently.
			return objectNode.toPrettyString();
		}
	}
}
