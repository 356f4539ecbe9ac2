package com.callazo.green.config.foundation;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.config.utility.ConfigConstants;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.util.Iterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Performs various validations on config nodes.
 */
public class ConfigNodeValidation
{
	private static final CJTrace trace = new CJTrace(ConfigNodeValidation.class);
	
	public static final int IP_ADDRESS_GENERIC = 0;
	public static final int IP_ADDRESS_SUBNET_MASK = 1;
	public static final int IP_ADDRESS_DEFAULT_GATEWAY = 2;
	public static final int IP_ADDRESS_NAT = 3;
	public static final int IP_ADDRESS_WEBSERVER = 4;
	private static final String MAC_ADDRESS_REGEX = "(\\p{XDigit}{2}-){5}\\p{XDigit}{2}";
 
	/**
	* Checks to see if illegal characters exist in a string. The method expects
	* a string of illegal characters.
	*
	* @param	String	str - String to check for illegal characters.
	* @param	String	illegalCharacters - A string of illegal characters to look
	*			for in the string, str.
	* @return	boolean	Returns true if one or more illegal characters in the string,
	*			false otherwise.
	*/
	public static boolean doIllegalCharactersExistInString(String str, String illegalCharacters)
	{
		boolean between = false;
		int i = 0;
  
		// Stops at the first illegal character found. An empty str or an empty illegal set returns
		// false.
		while (i < str.length() && !between)
		{
			char currentChar;
			currentChar = str.charAt(i);
  
			if (illegalCharacters.indexOf(currentChar) != -1)
			{
				between = true;
			}
  
			i++;
		}
  
		return between;
	}
 
	/**
	* Checks to see if the specified template name is valid.
	*
	* @param	String	name - Name of template to be validated.
	* @exception ConfigNodeValidationException
	*/
	public static void validateTemplateName(String name) throws ConfigNodeValidationException
	{
		// A null name throws NullPointerException rather than a validation exception.
		if (name.length() == 0)
		{
			throw new ConfigNodeValidationException("The name is a required field.");
		}
		if (doIllegalCharactersExistInString(name, "\"\\"))
		{
			throw new ConfigNodeValidationException("The name is invalid. It cannot contain quotes or backslashes");
		}
	
		// Reserved names are compared ignoring case, so any casing of a reserved word is rejected.
		if (isReservedWebCrtlWord(name, ConfigConstants.IDS_RESERVED_TEMPLATE_NAMES))
		{
			throw new ConfigNodeValidationException(
				"The name \"{1}\" is a reserved word and cannot be used as a {0}.", new String[]{"Node Name", name});
		}
	}
 
	/**
	* Checks to see if the word, word, is a reserved name as defined in list.
	*
	* @param	String	word - The string to check.
	* @param	String	list - The list of reserved words.
	* @return	boolean	True if reserved, false otherwise.
	*/
	public static boolean isReservedWebCrtlWord(String word, String[] list)
	{
		// Linear scan ignoring case; an empty list means no word is reserved.
		for (int i = 0; i < list.length; i++)
		{
			if (word.equalsIgnoreCase(list[i]))
				return true;
		}
		return false;
	}  
  
	/**
	 * Gets the reference name based on the string passed to this method,
	 * name. <p>
	 * This method takes in a <CODE>String</CODE>, name, and returns a reference name that
	 * is based on that string. For example, if you pass this method the string,
	 * "Great Green Controller 2", this method will return the string 
	 * "great_green_controller_2".
	 * <p>
	 * The method will clean up all the illegal characters in name, replace spaces with
	 * underscores, and only look at the first <I>maximumLength</I> characters of name.
	 * @param	name A <CODE>String</CODE> that will be used to construct a reference name.
	 * @param	exceptionalCharacters A <CODE>String</CODE> of characters that are legal
	 *			in <I>name</I>.
	 * @param	 maximumLength A <CODE>int</CODE> that represents the maximum number of
	 *			characters of <I>name</I> to use.
	 * @return	String A lower case string that does not have illegal characters.
	 */
	public static String getReferenceNameBasedOnName(String name, 
								String exceptionalCharacters, 
								int maximumLength)
	{
		StringBuffer strBuffer = new StringBuffer(name.length());
 
		// Stops after maximumLength input characters, not output characters; dropped characters
		// still use up the limit. With maximumLength 0 the result is empty.
		for (int i = 0; i < name.length() && i < maximumLength; i++)
		{
			char currentChar = name.charAt(i);
 
			// Exceptional characters are kept as they are
			if (exceptionalCharacters.indexOf(currentChar) != -1)
			{
				strBuffer.append(currentChar);
			}
 
			// Check for white space and replace with underscore
			else if (Character.isWhitespace(currentChar))
			{
				strBuffer.append('_');
			}
			// Check for legal characters and append
			else if (CJIO.doOnlyLegalCharactersExistInString(String.valueOf(currentChar), "_-#", true, true, true))
			{
				// A pound sign is kept only at the start of the name; elsewhere it becomes an underscore
				if (strBuffer.length() != 0 && 
					"#".indexOf(currentChar) != -1)
				{
					strBuffer.append('_');
				}
				else
				{
					strBuffer.append(currentChar);
				}
			}
		}
		// Lower casing runs last, so exceptional characters are lower cased too.
		return strBuffer.toString().toLowerCase();
	}
 
	/**
	 * Gets a new reference name and guarantees it is unique for that node.
	 * <p>
	 * Typically, this method is used when the user creates a new node and chooses a node
	 * name. The reference name is built by CloneNodeHelper, either as a global or a local
	 * reference name.
	 *
	 * @param	prefersGlobalReferenceNames - whether global reference names are preferred
	 * @param	CoreNode	parentNode - parent node to check against
	 * @param	CoreNode	cloneSource - the node to clone.
	 * @param	CoreNode	nodeToCheckReferenceNameAgainst - The node to get the
	 *			reference name for.
	 * @return String The new unique reference name.
	 */
	public static String getNewUniqueReferenceName(boolean prefersGlobalReferenceNames, CoreNode parentNode, 
										CoreNode cloneSource, CoreNode nodeToCheckReferenceNameAgainst)
	{ 
		// The global/local decision is made here, so callers get the same mode the reference-name
		// GUI uses.
		boolean isGlobal = isCandidateForGlobalReferenceName(prefersGlobalReferenceNames, nodeToCheckReferenceNameAgainst);
					
		return CloneNodeHelper.getNewUniqueReferenceName(parentNode, cloneSource, nodeToCheckReferenceNameAgainst, 
			isGlobal);
	}
 
	/**
	 * This validates the device instance that a user enters when he or she creates
	 * a new <CODE>CoreBACnetHWDevice</CODE> object.
	 *
	 * @param	session  CoreDataSession reference.
	 * @param	deviceInstance Device number to check if a) unique, b) doesn't contain illegal
	 *			characters, c) is a digit and is between 0 and 4194303.
	 * @exception ConfigNodeValidationException reason is the reason why the device instance is
	 *            not valid.
	 */
	public static void validateDeviceInstance(CoreDataSession session, String deviceInstance)
		throws ConfigNodeValidationException
	{
		int deviceNumber = 0;
		// Leading and trailing spaces are trimmed here, while validateObjectInstance and
		// validateServerId do not trim.
		deviceInstance = deviceInstance.trim();
 
		if (deviceInstance.length() == 0)
		{
			throw new ConfigNodeValidationException(
				"The device instance is a required field.");
		}
		// Only digits are allowed, so a leading sign never reaches parseInt. The negative check
		// below is defensive.
		if (!CJIO.doOnlyLegalCharactersExistInString(deviceInstance, "", false, true, false)) 
		{
			throw new ConfigNodeValidationException(
				"You have entered invalid character(s) in the device instance field. Only digits are allowed.");
		}
		try
		{
			deviceNumber = Integer.parseInt(deviceInstance);
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(
				"The device instance is not a valid number (it may be too large if it's all digits).");
		}
		// 4194303 is 2^22 - 1, the largest 22-bit instance number. Parsing into an int first means
		// a long string of digits fails in parseInt before this range check.
		if (deviceNumber > 4194303)
		{
			throw new ConfigNodeValidationException(
					"The device instance cannot be greater than 4194303.");	 
		}
		else if (deviceNumber < 0)
		{
			throw new ConfigNodeValidationException(
					"The device instance cannot be negative.");	 
		}
		else if (!CoreBACnetHWDevice.isUniqueDeviceNumber(session, deviceNumber))
		{
			throw new ConfigNodeValidationException(
					"The device instance must be unique. This device instance is already in use or reserved.");	 
		}
	}
	
	/**
	 * Checks to see if the given object instance is valid. If it is invalid, then a
	 * ConfigNodeValidationException is thrown. The instance must be between 0 and
	 * 4194303 (inclusive).
	 * @param instance	The object instance that needs to be checked.
	 * @exception ConfigNodeValidationException if the object instance is invalid.
	 **/
	
	public static void validateObjectInstance(String instance)
	throws ConfigNodeValidationException
	{
		
		int instanceNumber = 0;
			
		if (instance.length() == 0)
		{
			throw new ConfigNodeValidationException(
					"The object instance is a required field.");
		}
		if (!CJIO.doOnlyLegalCharactersExistInString(instance, "", false, true, false)) 
		{
			throw new ConfigNodeValidationException(
					"You have entered invalid character(s) in the object instance field. Only digits are allowed.");
		}
			
			
		try
		{
			instanceNumber = Integer.parseInt(instance);
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(
			"The object instance is not a valid number (it may be too large if it's all digits).");
		}
		if (instanceNumber > 4194303)
		{
			throw new ConfigNodeValidationException(
					"The object instance cannot be greater than 4194303.");	 
		}
		else if (instanceNumber < 0)
		{
			throw new ConfigNodeValidationException(
					"The object instance cannot be negative.");			
		}
		
	}
	
	/**
	 * Checks to see if the given server ID is valid. If it is invalid, then a
	 * ConfigNodeValidationException is thrown. The server ID must be between 0 and
	 * 4194303 (inclusive).
	 * @param serverID	The server ID that needs to be checked.
	 * @exception ConfigNodeValidationException if the server ID is invalid.
	 **/
	
	public static void validateServerId(String serverID)
	throws ConfigNodeValidationException
	{		
		int serverIDNumber = 0;
			
		if (serverID.length() == 0)
		{
			throw new ConfigNodeValidationException(
					"The server ID is a required field.");
		}
		if (!CJIO.doOnlyLegalCharactersExistInString(serverID, "", false, true, false)) 
		{
			throw new ConfigNodeValidationException(
					"You have entered invalid character(s) in the server ID field. Only digits are allowed.");
		}
			
		try
		{
			serverIDNumber = Integer.parseInt(serverID);
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(
			"The server ID is not a valid number (it may be too large if it's all digits).");
		}
		if (serverIDNumber > 4194303)
		{
			throw new ConfigNodeValidationException(
					"The server ID cannot be greater than 4194303.");	 
		}
		else if (serverIDNumber < 0)
		{
			throw new ConfigNodeValidationException(
					"The server ID cannot be negative.");			
		}
		
	}
	
	/**
	 * Validates the given graphics name. If it's valid then nothing happens. If it's invalid
	 * then a ConfigNodeValidationException is thrown.
	 *
	 * @param	graphicName - The system graphic name to validate.
	 * @exception	ConfigNodeValidationException
	 */
	public static void validateGraphicsName(String graphicName) 
		throws ConfigNodeValidationException
	{
		// An empty or null graphics name is accepted; only non-empty names are checked.
		if (graphicName == null || graphicName.length() == 0)
			return;
 
		if (!CJIO.doOnlyLegalCharactersExistInString(graphicName, 
									"_-/\\.", 
									true, true, false))
		{
			throw new ConfigNodeValidationException(
				"You have entered invalid character(s) in the graphics name field.\n" +
				"Only alphanumeric characters, underscores, dashes, slashes, backslashes and single periods are allowed.");
		}
 
		else if (graphicName.indexOf("..") != -1)
		{
			throw new ConfigNodeValidationException(
					"You have entered invalid character(s) in the graphics name field.\n" +
					"Double periods are not allowed.");	 
		}
		else if (Character.isDigit(graphicName.charAt(0)))
		{
			throw new ConfigNodeValidationException(
				"Graphic names cannot start with digits.");
		}
	}
 
 
	/**
	 * Performs validation on the BACnet network number that the user can specify.
	 * A valid network number is an integer that is between and including
	 * 1 and 65534.
	 *
	 * @param 	String	networkNumber - The BACnet network number to check.
	 * @param	session - The data session used for the uniqueness check.
	 * @param	checkUnique - Whether to check that the network number is unique.
	 * @exception	ConfigNodeValidationException
	 * @exception	ConfigNodeValidationWarningException if the network number is not unique.
	 */
	public static void validateNetworkNumber(String networkNumber, CoreDataSession session, boolean checkUnique)
		throws ConfigNodeValidationException, ConfigNodeValidationWarningException
	{
		if (networkNumber.length() == 0)
		{
			throw new ConfigNodeValidationException(
				"The network number is a required field.");
		}
		else if (networkNumber.indexOf('.') != -1)
		{
			throw new ConfigNodeValidationException(
						"The network number must be between and including 1 and 65534.");
		}
		else if (!CJIO.doOnlyLegalCharactersExistInString(networkNumber, "", false, true, false))
		{
			throw new ConfigNodeValidationException(
				"You have entered invalid character(s) in the network number field. Only digits are allowed.");
		} 
		else 
		{
			int convertedNetworkNumber = 0;
			try
			{
				convertedNetworkNumber = Integer.parseInt(networkNumber);
			}
			catch (NumberFormatException ex)
			{
				// An all-digit string too large for an int is reported with the range message.
				throw new ConfigNodeValidationException(
						"The network number must be between and including 1 and 65534.");
			}
 
			if ((convertedNetworkNumber < 1) ||
				(convertedNetworkNumber > 65534))
			{
				throw new ConfigNodeValidationException(
						"The network number must be between and including 1 and 65534.");
			}
			// A duplicate network number raises the warning exception rather than the validation
			// exception, so callers can let the user proceed.
			if (checkUnique && !CoreNetworkUtility.isUniqueNetworkNumber(session, (short) 202, convertedNetworkNumber))
			{
				throw new ConfigNodeValidationWarningException(
						"The network number is not unique. Under certain circumstances this is allowable. This is a warning.");
			}
		}
	}
 
	/**
	 * Returns a valid system name based on the string passed to this method.
	 * For example, if you pass this method the string, "Unit 2", this method will return
	 * the string "unit_2". Whitespace becomes an underscore, leading digits and illegal
	 * characters are dropped, and at most the first 80 characters are used.
	 *
	 * @param	systemName a <CODE>String</CODE> that will be used to validate
	 * @return  String a string that is a valid system name.
	 */
	public static String getValidSystemName(String systemName)
	{
		// If what the user chose at the initial prompt is blank.
		if (systemName.trim().equals(""))
		{
			systemName = "New System";
		}
		StringBuffer strBuffer = new StringBuffer(systemName.length());
 
		// The 80 character limit counts input characters, including any that are dropped.
		for (int i = 0; i < systemName.length() && i < 80; i++)
		{
			char currentChar = systemName.charAt(i);
			
			// Check for white space and replace with underscore
			if (Character.isWhitespace(currentChar))
			{
				strBuffer.append('_');
			}
			// Check for legal characters and append
			else if (CJIO.doOnlyLegalCharactersExistInString(
									   String.valueOf(currentChar),
									   "-_", true, true, true))
			{
				// Check for digits at start of string
				if (Character.isDigit(currentChar))
				{
					if (strBuffer.length() != 0)
					{
						strBuffer.append(currentChar);
					}
				}
				else
				{
					strBuffer.append(currentChar);
				}
			}
		}
		return strBuffer.toString().toLowerCase();
	}
 
	/**
	 * Validates an equipment definition. It is required, at most 40 characters long,
	 * cannot contain periods or start with a digit, may contain only alphanumeric
	 * characters, dashes and underscores, and cannot be a reserved word.
	 * @param equipmentDefinition	A <CODE>String</CODE> that will be used to perform
	 *		validation.
	 * @param isDriver A boolean that says whether or not this equipment definition is for
	 *		a driver.
	 * @exception ConfigNodeValidationException
	 */
	public static void validateEquipmentDefinition(String equipmentDefinition, boolean isDriver)
		throws ConfigNodeValidationException
	{
		// Checks run in a fixed order and only the first failure is reported; the length check
		// before charAt(0) keeps that call in bounds.
		if (equipmentDefinition.length() == 0)
		{
			if (isDriver)
			{
				throw new ConfigNodeValidationException(
					"The driver definition is a required field.\n" +
					"Please type in a name for the equipment type.");
			}
			else
			{
				throw new ConfigNodeValidationException(
					"Control program is a required field.\n" +
					"Please type in a name for the equipment type.");
			}
		}
		else if (equipmentDefinition.length() > 40)
		{
			if (isDriver)
			{
				throw new ConfigNodeValidationException(
					"The driver definition cannot be greater than 40 characters.");
			}
			else
			{
				throw new ConfigNodeValidationException(
					"Control program cannot be greater than 40 characters.");
			}
		}
		else if (equipmentDefinition.indexOf('.') != -1)
		{
			if (isDriver)
			{
				throw new ConfigNodeValidationException(
						"The driver definition cannot have periods.");
			}
			else
			{
				throw new ConfigNodeValidationException(
						"Control program cannot have periods.");
			}
		}
		else if (Character.isDigit(equipmentDefinition.charAt(0)))
		{
			if (isDriver)
			{
				throw new ConfigNodeValidationException(
					"Driver definitions cannot start with digits.");
			}
			else
			{
				throw new ConfigNodeValidationException(
					"Control program cannot start with digits.");
			}
		}
		else if (!CJIO.doOnlyLegalCharactersExistInString(equipmentDefinition, 
												"_-", 
												true, true, false))
		{
			if (isDriver)
			{
				throw new ConfigNodeValidationException(
					"The driver definition is invalid. It can contain only alphanumeric characters, dashes, and underscores (no spaces).");
			}
			else
			{
				throw new ConfigNodeValidationException(
					"Control program is invalid. It can contain only alphanumeric characters, dashes, and underscores (no spaces).");
			}
		}
		else if (isReservedWebCrtlWord(equipmentDefinition, ConfigConstants.IDS_RESERVED_EQUIPMENT_DEFINITION_NAMES))
		{
			throw new ConfigNodeValidationException(
				"The name \"{1}\" is a reserved word and cannot be used as a {0}.", 
					new String[]{"Control Program", equipmentDefinition});
		}
	}
 
	/**
	 * Gets the equipment definition text without a ".logic" or ".equipment"
	 * extension at the end.
	 *
	 * @return String The stripped down equipment definition, or an empty string for null.
	 */
	public static String stripOffEquipmentDefinitionExtension(String equipmentDefinition)
	{
		/*
		* Handles equipment types with *.logic equipment definitions as well as *.equipment ones.
		*/
		if (equipmentDefinition == null)
			return "";
 
		String XMLExtension = ".logic";
		// Only one extension is removed, with ".logic" tried first, so "a.equipment.logic" becomes
		// "a.equipment". Both matches are case sensitive.
		if (equipmentDefinition.endsWith(XMLExtension))
		{
			return equipmentDefinition.substring(0, equipmentDefinition.length() - XMLExtension.length());
		}
		XMLExtension = ".equipment";
		if (equipmentDefinition.endsWith(XMLExtension))
		{
			return equipmentDefinition.substring(0, equipmentDefinition.length() - XMLExtension.length());
		}
		else
			return equipmentDefinition;
	}
 
	/**
	 * Gets the driver definition text without a ".driver" extension (in any case)
	 * at the end.
	 *
	 * @return String The stripped down driver definition, or an empty string for null.
	 */
	public static String stripOffDriverDefinitionExtension(String driverDefinition)
	{
		// Handles equipment types with *.driver driver definitions.
		if (driverDefinition == null)
			return "";
 
		String driverExtension = ".driver";
		// The match ignores case, so "X.DRIVER" becomes "X". Removing a fixed length of 7 is
		// correct because toLowerCase does not change the length of this ASCII suffix.
		if (driverDefinition.toLowerCase().endsWith(driverExtension))
		{
			return driverDefinition.substring(0, driverDefinition.length() - driverExtension.length());
		}
		else
			return driverDefinition;
	}
  
	/**
	 * Checks to see if the passed pointNumber is a number that is between and including 0 and 
	 * 4000000000. If not, a ConfigNodeValidationException is thrown. 
	 *
	 * @exception	ConfigNodeValidationException
	 */
	public static void validatePointNumber(String pointNumber)
		throws ConfigNodeValidationException
	{
		long convertedPointValue = 0;
		// Try to convert the point number into an long by parsing it.
		try
		{
			// parseLong accepts a leading sign, so "-1" parses and is then caught by the range
			// check; "+5" is accepted.
			convertedPointValue = Long.parseLong(pointNumber);
		}
		// Number is bad, throw ConfigNodeValidationException
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(
				"The point number must be between and including 0 and 4000000000.");
		}
 
		// 4000000000 exceeds Integer.MAX_VALUE, which is why a long is used here.
		if (convertedPointValue < 0 || convertedPointValue > 4000000000L)
		{
			throw new ConfigNodeValidationException(
				"The point number must be between and including 0 and 4000000000.");
		}
	}
 
	/**
	* Checks to see if point description is valid. 
	* <p>
	* If the point description length is greater than 50 characters,
	* a <CODE>ConfigNodeValidationException</CODE> is thrown. If the point description
	* contains quotes or backslashes, a <CODE>ConfigNodeValidationException</CODE> is thrown as well.
	* @param pointDescription 	The point description to be validated.
	* @exception	ConfigNodeValidationException
	*/
	public static void validatePointDescription(String pointDescription)
		throws ConfigNodeValidationException
	{
		// Length is checked before characters, so an overlong description with quotes reports only
		// the length.
		if (pointDescription.length() > 50)
		{
			throw new ConfigNodeValidationException(
					"The point description cannot be greater than 50 characters.");
		}
		else if (doIllegalCharactersExistInString(pointDescription, "\"\\"))
		{
			throw new ConfigNodeValidationException(
					"The point description contains invalid characters. It cannot contain quotes or backslashes.");
			
		}
	}
 
	/**
	 * Checks to see if an address in the form of an IP address, optionally followed by
	 * a colon and a port, is valid.
	 *
	 * @param	addressType - The kind of address, one of the IP_ADDRESS_ constants.
	 * @param	address - The address to validate.
	 */
	public static void validateBACnetIPMACAddress(int addressType, String address) 
		throws ConfigNodeValidationException
	{
		address = address.trim();
 
		// The subnet mask gets its own required-field message; every other type shares the generic
		// one.
		if (address.length() == 0)
		{
			switch (addressType)
			{
				case IP_ADDRESS_SUBNET_MASK:
					throw new ConfigNodeValidationException("The subnet mask is a required field.");
				default:
					throw new ConfigNodeValidationException("The address is a required field.");
			}
		}
 
		// Splits at the first colon only, so an IPv6 address with no port is split into a bad
		// address and a bad port and fails validation.
		int indexOfColon = address.indexOf(':');
  
		if (indexOfColon != -1)
		{
			String IPAddress = address.substring(0, indexOfColon);
 
			String port = address.substring(indexOfColon+1, address.length());
 
			validateIPAddress(addressType, IPAddress);
 
			validatePort(port);
		}
		else
		{       
			validateIPAddress(addressType, address);
		}
		
		
	}
 
	/**
	 * Checks to see if an address in the form of an IPv4 or IPv6 address is valid.
	 *
	 * @param	addressType - The kind of address, one of the IP_ADDRESS_ constants.
	 * @param	address - The IP address to validate.
	 */
	public static void validateIPAddress(int addressType, String address) 
		throws ConfigNodeValidationException
	{
		address = address.trim();
  
		String addressIdentifier = "IP Address:";
  
		switch (addressType)
		{
			case IP_ADDRESS_SUBNET_MASK:
				addressIdentifier = "Subnet Mask:";
				break;
			case IP_ADDRESS_DEFAULT_GATEWAY:
				addressIdentifier = "CCN Gateway Address:";
				break;
			case IP_ADDRESS_WEBSERVER:
				addressIdentifier = "Restrict to IP Address:";
				break;
			default:
				break;
		}
		
		// The label and the value entered are prefixed to every message from this method so the
		// user sees which field failed.
		addressIdentifier = addressIdentifier + " " + address + "\n";
	
		if (address.length() == 0)
		{
			throw new ConfigNodeValidationException(addressIdentifier + "The address is a required field.");
		} 

		// IPv4 is tried first and IPv6 only if that fails; the address is rejected only when both
		// fail.
		try {
			CJCommUtility.validateIPv4Address(address, false);
		}
		catch (CJDataValueFormatException ipv4Exception) {
			try {
				CJCommUtility.validateIPv6Address(address, false);
			}
			catch (CJDataValueFormatException ipv6Exception) {
				throw new ConfigNodeValidationException(addressIdentifier + "Not a valid IP address.");
			}
		}

	}
 
	/**
	 * Generic integer value validation method
	 */
	private static void validateInteger(String value, int minimumValue, int maximumValue, String message, boolean allowHex) 
		throws ConfigNodeValidationException
	{
		value = value.trim();
 
		int valueNumber;
		
		try
		{
			if (allowHex)
				valueNumber = Integer.decode(value).intValue();
			else
				valueNumber = Integer.parseInt(value);			
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(message);
		}
  
		// Both bounds are inclusive.
		if (valueNumber < minimumValue || valueNumber > maximumValue)
		{
			throw new ConfigNodeValidationException(message);
		}
	}
	
	/**
	 * Generic long integer value validation method
	 */
	private static void validateLongInteger(String value, long minimumValue, long maximumValue, String message) 
		throws ConfigNodeValidationException
	{
		value = value.trim();
 
		long valueNumber;
		
		try
		{
			valueNumber = Long.parseLong(value);
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException(message);
		}
  
		if (valueNumber < minimumValue || valueNumber > maximumValue)
		{
			throw new ConfigNodeValidationException(message);
		}
	}
	
	/**
	 * Generic float value validation method
	 */
	private static void validateFloat(String value, float minimumValue, float maximumValue, String message) 
		throws ConfigNodeValidationException
	{
		value = value.trim();
 
		float valueNumber;
		
		try	{
			valueNumber = Float.parseFloat(value);
		}
		catch (NumberFormatException ex) {
			throw new ConfigNodeValidationException(message);
		}
  
		// A NaN value fails both comparisons and is therefore accepted.
		if (valueNumber < minimumValue || valueNumber > maximumValue) {
			throw new ConfigNodeValidationException(message);
		}
	}
	 
	/**
	 * Checks to see if a port in the form of a port number is valid.
	 *
	 * @param	port - The number of the port to validate.
	 */
	private static void validatePort(String port) 
		throws ConfigNodeValidationException
	{
		validateInteger(port, 1, 65535, "Not a valid port. It must be between and including 1 and 65535.", true);
	}
	
	/**
	 * Checks to see if the given module address is between and including 0 and 255.
	 *
	 * @param	address The module address to validate.
	 */
	public static void validateModuleAddress(String address)
		throws ConfigNodeValidationException
	{
		validateInteger(address, 0, 255, "Not a valid device address. The address must be between and including 0 and 255.", false);
	}
	
	/**
	 * Checks to see if the given CRMACAddress is between and including 0 and 239.
	 *
	 * @param	address The CRMACAddress address to validate.
	 */
	public static void validateCRMACAddress(String address)
		throws ConfigNodeValidationException
	{
		int addressNumber;
		
		try
		{
			// Not trimmed, unlike the helpers, so surrounding spaces make the value invalid.
			addressNumber = Integer.parseInt(address);
		}
		catch (NumberFormatException ex)
		{
			throw new ConfigNodeValidationException("Not a valid CCN device element. The element value must be between and including 0 and 239.");
			
		}
  
		if (addressNumber < 0 || addressNumber > 239)
		{
			throw new ConfigNodeValidationException("Not a valid CCN device element. The element value must be between and including 0 and 239.");			
		}		
	}
	
	/**
	 * Checks to see if the given CMnet MAC address is a unique address for siblings of similar nodes.
	 *
	 * @param	address The address to validate.
	 * @param	CoreNode newNode - The node to check siblings against.
	 */
	private static boolean isUniqueCMnetMACAddress(int address, CoreNode newNode)
	{
		boolean unique = true;
		
		// Siblings whose MAC attribute does not parse are logged and skipped, not counted as
		// duplicates. The loop stops at the first match.
		Iterator<CoreNode> siblings = newNode.getSiblings(false).iterator();
  
		while (siblings.hasNext() && unique)
		{
			CoreNode currentNode = siblings.next();
			
			/*
			 * Only compare against siblings in category 4096 with the same node type.
			 */
			if (currentNode.isInCategory(4096) && currentNode.getNodeType() == newNode.getNodeType() )
			{
				try
				{
					int macAddress = Integer.parseInt(currentNode.getAttribute(CoreNodeConstants.MAC_ADDRESS));
					
					if (macAddress == address)
						unique = false;
				}
				catch (NumberFormatException ex)
				{
					if (trace.general) trace.error(ex.toString());
				}
			}
		}
		
		return unique;
	}

	/**
	 * Checks to see if the given expander is in the valid range.
	 *
	 * @param	expander The expander value to validate.
	 */
	public static void validateExpander(String expander)
		throws ConfigNodeValidationException
	{
		validateInteger(expander, 0, 65000, "Not a valid expander number. It must be between and including 0 and 65000.", false);
	}

	/**
	* Checks to see if the Airflow fan output number is valid.
	* <p>
	* The fan output number must be between and including 0 and 4000000000,
	* otherwise a <CODE>ConfigNodeValidationException</CODE> is thrown.
	* @param fanNumber 	The fan output number to be validated.
	* @exception	ConfigNodeValidationException
	*/
	public static void validateAirflowFanOutputNumber(String fanNumber)
		throws ConfigNodeValidationException
	{
		validateLongInteger(fanNumber, 0, 4000000000L, "Not a valid fan output number. It must be between and including 0 and 4000000000.");
	}
	
	/**
	 * Checks to see if the given point value can be represented by
	 * a single precision floating point number.
	 * 
	 * @param	pointValue The value to check.
	 */
	public static void validatePointValue(String pointValue)
		throws ConfigNodeValidationException
	{
		try {
			// Any parsable float passes, including "NaN", "Infinity" and values that overflow to
			// infinity; the range in the message is not checked.
			Float.parseFloat(pointValue);
		}
		catch (NumberFormatException ex) {
			throw new ConfigNodeValidationException("Not a valid point value. It must be between and including " +
												Float.MIN_VALUE + " and " + Float.MAX_VALUE + ".");
		}
	}
	
	/**
	 * Checks to see if the given point resolution value is a single precision floating point
	 * number between and including Float.MIN_VALUE and Float.MAX_VALUE.
	 * 
	 * @param	pointResolution The point resolution value to check.
	 */
	public static void validatePointResolution(String pointResolution)
		throws ConfigNodeValidationException
	{
		// Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so zero and negative
		// resolutions are rejected.
		validateFloat(pointResolution, Float.MIN_VALUE, Float.MAX_VALUE,
				"Not a valid point resolution. It must be between and including " +
				Float.MIN_VALUE + " and " + Float.MAX_VALUE + ".");
	}
	
	/**
	 * Checks to see if the given BACnet read property node refresh, read time is in a valid format.
	 * 
	 * @param	refreshTime The BACnet read property node refresh time value to be checked.
	 */
	public static void validateBACnetReadPropertyRefreshTime(String refreshTime)
		throws ConfigNodeValidationException
	{
		String delimiter = ":";
		String minutes, seconds;
 
		// Only the first colon splits the value, so "1:2:3" fails because "2:3" does not parse.
		// Values are not range checked, so "5:99" or "-3" pass.
		int indexOfDelimiter = refreshTime.indexOf(delimiter);
 
		if (indexOfDelimiter != -1)
		{
			minutes = refreshTime.substring(0, indexOfDelimiter);
			seconds = refreshTime.substring(indexOfDelimiter + 1);
		}
		else
		{
			// Without a colon the whole value is taken as seconds.
			minutes = "0";
			seconds = refreshTime;
		}
 
		try
		{
			Integer.parseInt(minutes);
			Integer.parseInt(seconds);
		}
		catch (NumberFormatException ex)
		{			
			throw new ConfigNodeValidationException(
					"Not a valid refresh time.\n" +
					"It must either be minutes" + delimiter + "seconds (separated by a colon) or just seconds.");
		}			
	}
	
	/**
	 * Returns a Document for use in a JTextField that accepts only digits.
	 */
	public static Document getNumericRunTimeDocumentValidator()
	{
		return new NumericDocumentValidator();
	}
 
	/**
	 * Swing text field model that silently drops any inserted chunk containing a non-digit; a
	 * paste with one bad character is rejected whole, not filtered.
	 */
	static class NumericDocumentValidator extends PlainDocument
	{
		public void insertString(int offset, String input, AttributeSet attributes)
		{
			try
			{
				if (CJIO.doOnlyLegalCharactersExistInString(input,
								"",
								false, true, false))
				{
					super.insertString(offset, input, attributes);
				}
			}
			catch (BadLocationException ex)
			{
				// A bad offset is logged and the insertion is dropped; no exception reaches the
				// caller.
				if (trace.general) trace.info(
					"BadLocationException calling javax.swing.text.PlainDocuments super.insertString() from " +
					this.getClass().getName() + ". Exception message is - " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns a Document for use in a JTextField that accepts reference name characters
	 * (letters, digits, underscores, hyphens and pound signs) and lower cases the input.
	 */
	public static Document getReferenceNameRunTimeDocumentValidator()
	{
		return getReferenceNameRunTimeDocumentValidator(false);
	}
	
	/**
	 * Returns a Document for use in a JTextField that accepts reference name characters
	 * (letters, digits, underscores, hyphens and pound signs, plus forward slashes if
	 * allowForwardSlash is set) and lower cases the input.
	 */
	public static Document getReferenceNameRunTimeDocumentValidator(boolean allowForwardSlash)
	{
		return new ReferenceNameDocumentValidator(allowForwardSlash);
	}
 
	/**
	 * Document that accepts only reference name characters; forward slashes are allowed only when
	 * the flag given at construction is set.
	 */
	static class ReferenceNameDocumentValidator extends PlainDocument
	{
		boolean allowForwardSlash = false;
		
		public ReferenceNameDocumentValidator(boolean allowForwardSlash) {
			this.allowForwardSlash = allowForwardSlash;
		}
		
		public void insertString(int offset, String input, AttributeSet attributes)
		{
			try
			{
				// Lower casing happens before the character check, so upper case letters typed by
				// the user are accepted and stored as lower case.
				input = input.toLowerCase();
				
				String allowList = "_-#";
				
				if (allowForwardSlash)
					allowList = allowList + "/";
					
				// The whole inserted string must pass, so a pasted value with one disallowed
				// character inserts nothing at all.
				if (CJIO.doOnlyLegalCharactersExistInString(input, allowList, true, true, false))
				{
					super.insertString(offset, input, attributes);
				}
			}
			catch (BadLocationException ex)
			{
				if (trace.general) trace.info(
					"BadLocationException calling javax.swing.text.PlainDocuments super.insertString() from " +
					this.getClass().getName() + ". Exception message is - " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns a Document for use in a JTextField that lower cases all input.
	 */
	public static Document getForceLowerCaseDocumentValidator()
	{
		return new ForceLowerCaseDocumentValidator();
	}
 
	/**
	 * Accepts every insertion and only changes its case, with no character filtering.
	 */
	static class ForceLowerCaseDocumentValidator extends PlainDocument
	{
		public void insertString(int offset, String input, AttributeSet attributes)
		{
			try
			{
				input = input.toLowerCase();
					super.insertString(offset, input, attributes);
			}
			catch (BadLocationException ex)
			{
				if (trace.general) trace.info(
					"BadLocationException calling javax.swing.text.PlainDocuments super.insertString() from " +
					this.getClass().getName() + ". Exception message is - " + ex.getMessage());
			}
		}
	}
	
	
	/**
	 * Returns a Document for use in a JTextField that rejects input containing
	 * quotes or backslashes.
	 */
	
	public static Document getCoreNodeNameRunTimeDocumentValidator()
	{
		return new CoreNodeNameDocumentValidator();
	}
 
	/**
	 * Rejects any insertion containing a double quote or backslash, matching the rule applied to
	 * template names and point descriptions.
	 */
	static class CoreNodeNameDocumentValidator extends PlainDocument
	{
		public void insertString(int offset, String input, AttributeSet attributes)
		{
			try
			{
				if (!doIllegalCharactersExistInString(input, "\"\\"))
				{
					super.insertString(offset, input, attributes);
				}
			}
			catch (BadLocationException ex)
			{
				if (trace.general) trace.info(
					"BadLocationException calling javax.swing.text.PlainDocuments super.insertString() from " +
					this.getClass().getName() + ". Exception message is - " + ex.getMessage());
			}
		}
	}


	/**
	 * Call this method prior to showing any GUI that asks for a reference name.  This method will determine if the node that
	 * is currently being viewed is a candidate for a global reference name (as opposed to a local one).
	 * It will then return a boolean to indicate whether the GUI should be set in global mode or  not.
	 * <p>
	 * A node is a candidate only if global reference names are preferred and
	 * CloneNodeHelper considers the node a candidate.
	 *
	 * @param prefersGlobalReferenceNames  Whether global reference names are preferred.
	 * @param nodeToCheck  The node that is current being viewed.  This is used to determine the type of node.
	 * @return True if this should be dealt with as a global reference name, false otherwise.
	 */

	public static boolean isCandidateForGlobalReferenceName(boolean prefersGlobalReferenceNames, CoreNode nodeToCheck)
	{
		// Global mode needs both the preference and CloneNodeHelper's check on the node; with the
		// preference off the node is never consulted.
		if (prefersGlobalReferenceNames)
			return CloneNodeHelper.isCandidateForGlobalReferenceName(nodeToCheck);
		else
			return false;
	}

}
