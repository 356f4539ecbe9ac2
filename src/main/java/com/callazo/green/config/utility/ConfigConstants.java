/*
 * Holds the fixed strings and numeric limits shared across the configurator: menu flags, file
 * extensions, directory and file names, validation bounds for names and numbers, dialog sizes,
 * device labels and default network addresses. Every final primitive or string member here is a
 * compile-time constant. Java copies such constants into the classes that use them, so a changed
 * value reaches only the classes that are recompiled. The reserved-name arrays and the two
 * non-final dialog sizes are read from this class at run time instead.
 */
package com.callazo.green.config.utility;

/**
 * This constant class is the centralized location for constant values
 * used in the Configurator.
 * All constants are public and static.
 */
public final class ConfigConstants
{
	//Menu Constants
	public static final int ID_VIEW_DEBUG = -2;
	/**
	 * Both "none" flags are 0, so a zero value means no layout and no indication alike.
	 */
	public static final int ID_MENU_FLAG_VIEW_LAYOUT_NONE = 0;
	public static final int ID_MENU_FLAG_VIEW_INDICATE_NONE = 0;
	/**
	 * The indicate values 1 and 2 differ from each other and from the shared none value 0.
	 */
	public static final int ID_MENU_FLAG_VIEW_INDICATE_INCOMPLETE = 1;
	public static final int ID_MENU_FLAG_VIEW_INDICATE_UNATTACHTED = 2;

	// file extensions
	public static final String IDS_XML_EXTENSION = "xml";
	/**
	 * Extensions are stored without the leading period and callers add it. For example,
	 * ConfigUtility.getFileWithCorrectExtension turns a chosen "notes" plus "txt" into
	 * "notes.txt", and promptForXMLFile appends "." + "xml" when the lower-cased name does not
	 * already end in "xml".
	 */
	public static final String IDS_EQUIPMENT_EXTENSION = "equipment";
	public static final String IDS_DRIVER_EXTENSION = "driver";
	public static final String IDS_DRIVERX_EXTENSION = "driverx";
	public static final String IDS_JSP_EXTENSION = "jsp";
	public static final String IDS_LOGIC_EXTENSION = "logic";
	public static final String IDS_INTEROP_GRAPHICS_EXTENSION = "graphic";
	public static final String IDS_TXT_EXTENSION = "txt";
	public static final String IDS_FB_EXTENSION = "fb";
	public static final String IDS_OBJ_EXTENSION = "obj";
	public static final String IDS_DAT_EXTENSION = "dat";
	public static final String IDS_KPD_EXTENSION = "kpd";
	public static final String IDS_SUP_EXTENSION = "sup";
    public static final String IDS_LIBRARY_EXTENSION = "library";
    public static final String IDS_VIEW_EXTENSION = "view";
    public static final String IDS_SYSFRAG_EXTENSION = "clipping";
    public static final String IDS_BACVIEW_EXTENSION = "bacview";
	public static final String IDS_S37_EXTENSION = "s37";

	// directory constants	
	public static final String IDS_DIRECTORY_GRAPHICS = "graphics";
	public static final String IDS_DIRECTORY_LVL5 = "lvl5";
	public static final String IDS_DIRECTORY_LOGIC = "logic";
	/**
	 * ConfigUtility.promptForXMLFile joins this name to the system directory with File.separator
	 * and passes the result to its JFileChooser constructor.
	 */
	public static final String IDS_DIRECTORY_PROGRAMS = "programs";
	public static final String IDS_DIRECTORY_PROPERTIES = "properties";
	public static final String IDS_DIRECTORY_DRIVERS = "drivers";
	public static final String IDS_DIRECTORY_VIEWS = "views";
	public static final String IDS_DIRECTORY_LINKED_RESOURCES = "linked_resources";
	public static final String IDS_DIRECTORY_XSL = "xsl";
	/**
	 * Unlike the other directory names, this one has two levels separated by a forward slash, so
	 * it is a relative path, not a single name.
	 */
	public static final String IDS_DIRECTORY_ADD_ONS = "extras/add-ons";
	public static final String IDS_DIRECTORY_RESOURCES = "resources";
	public static final String IDS_DIRECTORY_PARAMETERS = "parameters";
	public static final String IDS_DIRECTORY_REPORTS = "reports";
	public static final String IDS_DIRECTORY_STATUS = "status";
	public static final String IDS_DIRECTORY_M68 = "m68";
	public static final String IDS_DIRECTORY_WEBINF = "WEB-INF";

	// file constants
	public static final String IDS_FILE_SYSTEM_PROPERTIES = "system.properties";
	public static final String IDS_FILE_RENEWDB_XML = "renewdb.xml";
	/**
	 * Holds the same text as IDS_UPGRADE_DATA_FILE_NAME further down. The two are separate
	 * constants, so editing one leaves the other unchanged.
	 */
	public static final String IDS_UPGRADE_DATA_ZIP = "upgradedata.zip";
	public static final String IDS_FILE_INTEROP_GRAPHICS_XSL = "InteropGraphicsPage.xsl";

	// REFERENCE NAME
	public static final String IDS_GLOBAL_REFERENCE_NAME_CHARACTER = "#";
	/**
	 * Three characters: underscore, hyphen and #, the last being the same text as
	 * IDS_GLOBAL_REFERENCE_NAME_CHARACTER.
	 */
	public static final String IDS_VALID_CHARACTERS_REFERENCE_NAME = "_-#";
	public final static int ID_REFERENCE_NAME_MAXIMUM_LENGTH = 40;
	public final static int ID_REFERENCE_NAME_CMNET_MAXIMUM_LENGTH = 8;
	
	// DATABASE SAFETY
	public static final String IDS_VALID_CHARACTERS_GRAPHICS_NAME = "_-/\\.";

	// OBJECT INSTANCE
	public static final int ID_OBJECT_INSTANCE_MAXIMUM_LENGTH = 7;
	/**
	 * 4194303 is 2^22 - 1, the largest value that fits in 22 bits, and it has exactly seven
	 * digits, which matches the maximum length of 7 above.
	 */
	public static final int ID_OBJECT_INSTANCE_MAXIMUM_VALUE = 4194303;

	// SITE NUMBER
	public static final int ID_SITE_NUMBER_MAXIMUM_LENGTH = 3;
	public static final int ID_SITE_NUMBER_START_VALID_RANGE = 1;
	/**
	 * 2147483647 equals Integer.MAX_VALUE, so any positive int passes this upper bound. The start
	 * value of 1 excludes zero and negatives.
	 */
	public static final int ID_BACNET_SITE_NUMBER_END_VALID_RANGE = 2147483647;
	/**
	 * 255 has three digits, so it fits within ID_SITE_NUMBER_MAXIMUM_LENGTH.
	 */
	public static final int ID_CMNET_SITE_NUMBER_END_VALID_RANGE = 255;

	// FB NUMBER
	public static final int ID_FB_NUMBER_MAXIMUM_LENGTH = 3;

	// TEMPLATE
	public static final String IDS_INVALID_CHARACTERS_TEMPLATE_NAME = "\"\\";

	// DEVICE INSTANCE
	public static final int ID_DEVICE_INSTANCE_MAXIMUM_LENGTH = 7;
	/**
	 * Uses the same 2^22 - 1 ceiling and seven-digit length as the object instance limits.
	 */
	public static final int ID_DEVICE_INSTANCE_MAXIMUM_VALUE = 4194303;

	// NETWORK NUMBER
	public static final int ID_NETWORK_NUMBER_MINIMUM = 1;
	/**
	 * The range 1 to 65534 excludes both 0 and 65535, the two ends of the unsigned 16-bit range.
	 */
	public static final int ID_NETWORK_NUMBER_MAXIMUM = 65534;

	// EQUIPMENT DEFINITION
	public final static int ID_EQUIPMENT_DEFINITION_MAXIMUM_LENGTH = 40;
	public static final String IDS_VALID_CHARACTERS_EQUIPMENT_DEFINITION = "_-";
	
	// POINT NUMBER
	public static final long ID_POINT_NUMBER_MINIMUM = 0;
	/**
	 * 4000000000 exceeds Integer.MAX_VALUE (2147483647). That is why this limit and its minimum
	 * are long, and why the literal needs the L suffix.
	 */
	public static final long ID_POINT_NUMBER_MAXIMUM = 4000000000L;
	
	// POINT DESCRIPTION
	public final static int ID_POINT_DESCRIPTION_MAXIMUM_LENGTH = 50;
	/**
	 * Forbids two characters, the double quote and the backslash, which are written here as Java
	 * escapes. IDS_INVALID_CHARACTERS_TEMPLATE_NAME holds the same text.
	 */
	public static final String IDS_INVALID_CHARACTERS_POINT_DESCRIPTION = "\"\\";
	
	// EXPANDER TYPE
	public static final int ID_EXPANDER_MINIMUM = 0;
	public static final int ID_EXPANDER_MAXIMUM = 65000;

	// FAN OUTPUT NUMBER
	public static final long ID_AIRFLOW_FAN_OUTPUT_NUMBER_MINIMUM = 0;
	/**
	 * Uses the same long range, 0 to 4000000000, as the point number limits.
	 */
	public static final long ID_AIRFLOW_FAN_OUTPUT_NUMBER_MAXIMUM = 4000000000L;
	
	// POINT VALUE
	public static final float ID_POINT_VALUE_MINIMUM = -Float.MAX_VALUE;
	/**
	 * -Float.MAX_VALUE is the most negative finite float. Float.MIN_VALUE is not the negative end:
	 * it is the smallest positive value.
	 */
	public static final float ID_POINT_VALUE_MAXIMUM = Float.MAX_VALUE;	
	
	// POINT RESOLUTION
	public static final float ID_POINT_RESOLUTION_MINIMUM = Float.MIN_VALUE;
	/**
	 * Float.MIN_VALUE is the smallest positive float (about 1.4e-45), so this range excludes zero
	 * and every negative resolution.
	 */
	public static final float ID_POINT_RESOLUTION_MAXIMUM = Float.MAX_VALUE;

	// ARCNET
	public static final int ID_ARCNET_MINIMUM = 1;
	/**
	 * Starts at 1, while the MSTP, CMNET, CRNET and module ranges below start at 0.
	 */
	public static final int ID_ARCNET_MAXIMUM = 255;

	// MSTP
	public static final int ID_MSTP_MINIMUM = 0;
	/**
	 * 0 to 254 allows 255 values, one fewer than the 0 to 255 CMNET range.
	 */
	public static final int ID_MSTP_MAXIMUM = 254;	

	// CMNET
	public static final int ID_CMNET_MINIMUM = 0;
	public static final int ID_CMNET_MAXIMUM = 255;

	// CRNET
	public static final int ID_CRNET_MINIMUM = 0;
	/**
	 * 0 to 239 is a lower ceiling than the 255 used by the CMNET and module ranges.
	 */
	public static final int ID_CRNET_MAXIMUM = 239;

	// MODULE
	public static final int ID_MODULE_MINIMUM = 0;
	public static final int ID_MODULE_MAXIMUM = 255;

	// PORT
	public static final int ID_PORT_MINIMUM = 1;
	/**
	 * 1 to 65535 covers every unsigned 16-bit value except 0.
	 */
	public static final int ID_PORT_MAXIMUM = 65535;

	// LIBRARY ENTRY
	public static final int LIBRARY_ENTRY_DESCRIPTION_MAXIMUM_LENGTH = 1000;


	// props tab names
	public static final String IDS_TAB_NAME = "tab name";


	// others
	public static final String IDS_COMPONENT_INITIAL_VALUE = "initial value";

	//action Constants
	public static final String IDS_ACTION_BUTTON_APPLY = "apply button pressed";

	//dialog event Constants
	public static final String IDS_ACTION_BUTTON_BROWSE_TYPE = "type browse button pressed";
	public static final String IDS_ACTION_BUTTON_BROWSE_GRAPHICS = "graphics browse button pressed";

	// well known databases
	public static final String IDS_WELL_KNOWN_DB_NAMES_GRAPHICS = "graphics";
	/**
	 * These names have the same text as the graphics, properties and logic directory constants
	 * above, but they are separate constants.
	 */
	public static final String IDS_WELL_KNOWN_DB_NAMES_PROPERTIES = "properties";
	public static final String IDS_WELL_KNOWN_DB_NAMES_LOGIC = "logic";

	//reserved names
	public final static String[] IDS_RESERVED_REFERENCE_NAMES = {"program", "phantom"};
	/**
	 * Only reference names also reserve "program"; all three lists reserve "phantom".
	 */
	public final static String[] IDS_RESERVED_EQUIPMENT_DEFINITION_NAMES = {"phantom"};
	public final static String[] IDS_RESERVED_TEMPLATE_NAMES = {"phantom"};

	// constants used for positioning objects in dialogs
	public final static int ID_DIALOG_JTEXTFIELD_HEIGHT = 25;
	public final static int ID_DIALOG_JTEXTFIELD_WIDTH = 348;
	public final static int ID_DIALOG_MARGIN_TOP = 10;
	public final static int ID_DIALOG_MARGIN_LEFT = 8;
	public final static int ID_TREE_NODE_HEIGHT = 17;

	//base properties dialog configuration constants
	public static int BasePropDialogWidth = 500;
	/**
	 * Neither this nor BasePropDialogWidth is final, so any code can reassign them at run time,
	 * and every later reader sees the new value.
	 */
	public static int BasePropertyDialogHeight = 575;

	// device types
	public final static String IDS_DEVICETYPE = "devicetypes";
	public final static String IDS_DEVICETYPE_ROUTER = "router";
	public final static String IDS_DEVICETYPE_HALF_ROUTER = "half-router";
	/**
	 * The three "device-" labels combine a device prefix with the module, router and half-router
	 * kinds.
	 */
	public final static String IDS_DEVICETYPE_DEVICE = "device-module";
	public final static String IDS_DEVICETYPE_DEVICE_ROUTER = "device-router";
	public final static String IDS_DEVICETYPE_DEVICE_HALF_ROUTER = "device-half-router";
	public final static String IDS_DEVICETYPE_EXPANDER = "expander";

	// device families
	public final static String IDS_DEVICE_FAMILY_BACNET = "BACnet";
	public final static String IDS_DEVICE_FAMILY_LONWORKS = "Lonworks";
	
	// well known file names
	public final static String IDS_MERGE_DATA_FILE_NAME = "mergedata.xml";
	public final static String IDS_UPGRADE_DATA_FILE_NAME = "upgradedata.zip";

	public final static String IDS_DEFAULT_SUBNET_MASK = "255.255.255.0";
	public final static String IDS_DEFAULT_DEFAULT_GATEWAY_ADDRESS = "0.0.0.0";
	public final static String IDS_DEFAULT_NAT_ADDRESS = "0.0.0.0";
	public final static String IDS_DEFAULT_BASE_IP_ADDRESS = "192.168.168.";  // represents octets 1..3

	/**
	 * Written in the full eight-group form with no :: shortening. The prefix length on the next
	 * line is a String, not an int, so any numeric use has to parse it.
	 */
	public final static String IDS_DEFAULT_DEFAULT_GATEWAY_IPV6_ADDRESS = "FE80:0000:0000:0000:0000:0000:0000:0001";
	public final static String IDS_DEFAULT_SUBNET_PREFIX_LENGTH = "64";

	// assigned mstp 
	public final static String IDS_ASSIGNED_MSTP_TEMPLATE_NAME = "Unet";
	public final static String IDS_ASSIGNED_MSTP_REFERENCE_NAME = "Unet";

	public final static String IDS_BACNET_NETWORK_DEVICE_UNI32 = "UNI-32";
	public final static String IDS_BACNET_NETWORK_DEVICE_UNI16 = "UNI-16";
	public final static String IDS_BACNET_NETWORK_DEVICE_AAR = "AAR";
	public final static String IDS_BACNET_NETWORK_DEVICE_AMR = "AMR";
	public final static String IDS_BACNET_NETWORK_DEVICE_IO_FLEX_6126 = "I/O Flex 6126";
	public final static String IDS_BACNET_NETWORK_DEVICE_UPC = "UPC";
	public final static String IDS_BACNET_NETWORK_DEVICE_XPC = "XPC";
	public final static String IDS_BACNET_NETWORK_DEVICE_PSM_IO = "PSM-IO";

	public final static String CONFIGURATOR = "Configurator";
	public final static String LAST_DATABASE = "lastDatabase";
}
