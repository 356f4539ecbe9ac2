/*
 * Saves and restores the property values of BACnet objects on a simulated test device, using
 * java.util.Properties. Static methods find the device's property file under the simulator
 * directory. They also walk a device's local object table, asking each object that implements
 * ISaveRestoreObject to save or restore itself. Each instance wraps one object and builds keys
 * such as PRG.1.program-location from the object's short name, its instance and a property name.
 * Saving stores each encoded property as text. Restoring parses that text, or a RAND directive,
 * into a packet and hands it to the object. An instance also encodes its object's property-list
 * array.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetPropertyIdentifier;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class ObjectHelper {
	/**
	 * The wrapped object; restoring also requires it to implement ISaveRestoreObject.
	 */
	IBACnetObject object;
	String shortName;
	int instance;
	
	/**
	 * Both settings come from CommEnvironment with defaults, so the file is <simulator
	 * dir>/device/device_info.properties unless they are overridden.
	 */
	public static String getDeviceDir(){
		return  CommEnvironment.getProperty("bacnet.test_device.dir",
												   "device");
	
	}
	public static String getConfigFile(){
		return CommEnvironment.getProperty("bacnet.test_device.config_file", 
				"device_info.properties");
	}
	public static File getRestoreFrom(String device_dir) throws IOException{
		// The trailing separator makes this a directory path, and the File is built without
		// checking that it exists.
		String pathName = CommEnvironment.getSimulatorDir() + System.getProperty("file.separator") + device_dir + 
				 System.getProperty("file.separator");
		File restoreFrom = new File(pathName);		
		return restoreFrom;
	}
	public static Properties loadDeviceProperties(String device_dir, String config_filename) throws IOException{			
		File restoreFrom = getRestoreFrom(device_dir);		
		File device_prop_file = new File(restoreFrom, config_filename);
		Properties dprops = PropertyFileUtils.loadPropertyFile(device_prop_file);
		return dprops;
	}
	public static Properties getTestDeviceProperties() throws IOException{
		String device_dir = getDeviceDir();
		String config_file = getConfigFile();
		Properties props = loadDeviceProperties(device_dir, config_file);		
		return props;
	}
	public static File getDevicePropertiesFile() throws IOException{		
		File deviceSource = getRestoreFrom(getDeviceDir());
		File device_prop_file = new File(deviceSource, getConfigFile());
		return device_prop_file;
	}
	/**
	 * Only a BACnetTestDeviceSpec is processed; table entries are strings converted by
	 * BACnet.stringToInt, and objects that don't implement ISaveRestoreObject are skipped. Unlike
	 * saveDevice, an exception from restoreObject is not caught, so it stops the remaining
	 * objects.
	 */
	public static void restoreDevice(BACnetDevice device, Properties props){
		if (device instanceof BACnetTestDeviceSpec){
			List<String> objects = device.getLocalObjectTable();
			for (String objid: objects){
				IBACnetObject bobject = 
						  device.getLocalObject(BACnet.stringToInt(objid));
				if (bobject instanceof ISaveRestoreObject){
					ISaveRestoreObject sro = (ISaveRestoreObject) bobject;
					sro.restoreObject(props);
				}				
			}			
		}else
		{
		    System.out.println("Device object must be the test device type.  Nothing to do.");
		}
	}
	public static void saveDevice(BACnetDevice device, Properties props){
		if (device instanceof BACnetTestDeviceSpec){
			List<String> objects = device.getLocalObjectTable();
			for (String objid: objects){
				IBACnetObject bobject = 
						  device.getLocalObject(BACnet.stringToInt(objid));
				if (bobject instanceof ISaveRestoreObject){					
					// Each object gets its own try, so a failing object only prints a message and
					// the rest are still saved.
					try{
					ISaveRestoreObject sro = (ISaveRestoreObject) bobject;
					sro.saveObject(props);
					}
					catch (Exception e){
						System.out.println("Failed to save object: " + bobject.getName());
					}
				}
			}
		}else
		{
		    System.out.println("Device object must be the test device type.  Nothing to do.");
		}
	}
	public ObjectHelper(IBACnetObject o, String sn, int instance){
		object = o;
		shortName = sn;
		this.instance = instance;
	}
	
	/**
	 * Linear scan of getAllPropids, used to tell a known read-only property from an unknown one.
	 */
	public  boolean propertySupported(int propid) {
			int[] propidarray = object.getAllPropids();
			for (int i = 0; i < propidarray.length; ++i) {
				if (propidarray[i] == propid) {
					return true;
				}
			}
			return false;
	}
	/**
	 * Index follows BACnet array rules: -1 encodes every entry, 0 encodes the count, and n encodes
	 * the n-th entry counting from 1. With ten ids of which four are excluded, index 0 encodes 6,
	 * index 3 encodes the third kept id, and index 7 raises invalid-array-index.
	 */
	public void encodePropertyListProperty(BACnetPacket p, int index) throws CommException{
		
		int[] combined = object.getAllPropids();
		// Sized on the precondition that getAllPropids holds each of the four excluded ids exactly
		// once, so the kept ids fill the array exactly.
		int[] properties = new int[combined.length - 4];
		int f = 0;
		for (int c = 0; c < combined.length; c++){				
				if (isIncludedInPropertyList(combined[c])){
					properties[f] = combined[c];
					f++;
				}
		}
		
		switch (index) {
		case -1:
			for (int param : properties) {
				p.encodeEnumerated(-1, param);
			}
			break;
		case 0:
			p.encodeUnsigned(-1, properties.length);
			break;
		default:
			if (properties.length < index)
				throw new BACnetErrorException(
						BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, null,
						-1, object.getObjid(), BACnet.PROPID_PROPERTY_LIST, index,
						-1);
			p.encodeEnumerated(-1, properties[index - 1]);
			break;
		}
			
	}
	protected boolean isIncludedInPropertyList(int id) {
		return id != BACnet.PROPID_OBJECT_NAME &&
			   id != BACnet.PROPID_OBJECT_TYPE &&
			   id != BACnet.PROPID_OBJECT_IDENTIFIER &&
			   id != BACnet.PROPID_PROPERTY_LIST;
	}
	/**
	 * Every id is stored, including object-identifier and property-list, and
	 * processPropertyEncoding absorbs its own failures, so one property can't stop the rest.
	 */
	public void saveObjectHelper(Properties p){
		int[] allprops = object.getAllPropids();
		for (int i = 0; i < allprops.length; i++){
			int pid = allprops[i];
			String property = getPropertyName(pid);
			processPropertyEncoding(p, property, pid);
		}
	}
	/**
	 * A property whose key is missing or empty is skipped and keeps its current value.
	 */
	public void restoreObjectHelper(Properties p){
		int[] allprops = object.getAllPropids();
		for (int pid: allprops){
			String property = getPropertyName(pid);
			processPropertyDecoding(p, property, pid);
		}
	}
	public String getPropertyName(int pid){
		String property = BACnetPropertyIdentifier.getText(pid);
		// getText does not know every propid; names for the missing ones follow
		if (property.startsWith("?")){
			switch (pid){
			case 17: property = "notification-class"; break;
			case 32: property = "effective-period"; break;
			case 35: property = "event-enable"; break;
			case 37: property = "event-type"; break;
			case 38: property = "exception-schedule"; break;
			case 54: property = "list-of-object-property-references"; break;
			case 72: property = "notify-type"; break;
			case 74: property = "number-of-states"; break;
			case 78: property = "object-property-reference"; break;
			case 83: property = "event-parameters"; break;
			case 84: property = "priority"; break;
			case 86: property = "priority"; break;
			case 87: property = "priority-array"; break;
			case 88: property = "priority-for-writing"; break;
			case 102: property = "recipient-list"; break;
			case 123: property = "weekly-schedule"; break;
			case 130: property = "event-time-stamps"; break;
			case 174: property = "schedule-default"; break;
			case 327: property = "base-device-security-policy"; break;
			case 328: property = "distribution-key-revision"; break;
			case 329: property = "do-not-hide"; break;
			case 330: property = "key-sets"; break;
			case 331: property = "last-key-server"; break;
			case 332: property = "network-access-security-policies"; break;
			case 333: property = "packet-reorder-time"; break;
			case 334: property = "security-pdu-timeout"; break;
			case 335: property = "security-time-window"; break;
			case 336: property = "supported-security-algorithms"; break;
			case 337: property = "update-key-set-timeout"; break;
			case 351: property = "event-message-texts"; break;
			case 557: property = "exception-schedule-descriptions"; break;
			case 3804: property = "locked"; break;
			case 3805: property = "locked-value"; break;
			case 3806: property = "table-labels"; break;
			case 3807: property = "table-values"; break;
			case 3808: property = "table-modes"; break;
			case 3809: property = "table-units"; break;
			case 3810: property = "low-ranges"; break;
			case 3811: property = "high-ranges"; break;
			case 3812: property = "table-type"; break;
			case 3813: property = "next-transition-time"; break;
			case 3814: property = "seconds-remaining"; break;
			case 4155: property = "application-id"; break;
			case 4156: property = "application-instance"; break;
			case 4157: property = "update-time"; break;
			case 4158: property = "expiration-time"; break;
			case 4601: property = "max-providers"; break;
			case 4602: property = "number-providers"; break;
			case 4603: property = "number-values"; break;
			case 4604: property = "number-feedback-values"; break;
			}
		}
		return property;
	}
	private String getObjectPropertyHeaderName(){
		// Short name PRG with instance 1 gives "PRG.1.".
		return shortName + "." + instance + ".";
	}
	/**
	 * Accepts bare byte text or "<length>:<bytes>", with spaces ignored. For "3:01 02 03" the
	 * tokens are "3" and "010203", and the second goes to CJIO.stringToByteArray. A length of "0"
	 * returns an empty array; otherwise the length is not compared with the byte count.
	 */
	private static byte [] decodePropertyValue(String val){
	
		String modval = val.replace(" ", "");
		StringTokenizer toks = new StringTokenizer(modval, ":");
		if (toks.countTokens() > 1){
			String strlen = toks.nextToken();
			if (strlen == null || strlen.equals("0") 
					|| toks.countTokens() == 0){			
				return new byte[0];
			}
		}
		byte [] b = CJIO.stringToByteArray(toks.nextToken());		
		return b;
	}
	/**
	 * Parses the text after RAND: or RAND$ as type, type:range or type$range. "enum:2" gives type
	 * enum and range 2, while "enum" leaves range at -1 so the getters use their defaults. A colon
	 * is looked for before a dollar sign, and a range that isn't a plain integer makes parseInt
	 * throw NumberFormatException.
	 */
	static class TypeRangeValue {
		String type;
		int range;
		public TypeRangeValue(String initial) {
			if (initial.contains(":")) {
				type = initial.substring(0, initial.indexOf(":"));
				range = getRangeFromString(initial);			
			} else if (initial.contains("$")) {
				type = initial.substring(0, initial.indexOf("$"));
				range = getRangeFromString(initial);
			} else {
				type = initial;
				range = -1;
			}
		}
		private int getRangeFromString(String initial) {
			String rangestr = initial.substring(type.length() + 1);			
			return Integer.parseInt(rangestr);
		}

		/**
		 * Defaults when no range is given: 100 for int, float and double, and 10 for enum. Each
		 * serves as an exclusive upper bound or a scale factor.
		 */
		public int getRangeInt() {				
			if (range < 0)
				return 100;
			return range;
		}
		public float getRangeFloat() {				
			if (range < 0)
				return 100f;
			return range;
		}

		public int getRangeEnum() {
			if (range < 0)
				return 10;
			return range;
		}
		public double getRangeDouble() {
			if (range < 0)
				return 100;
			return range;
		}				
	
	}
	/**
	 * A missing or empty value gives ASNBuffer(0), a RAND directive gives a freshly encoded random
	 * value, and any other text is parsed as bytes by decodePropertyValue.
	 */
	public static ASNBuffer getPropertyValueFromProperties(Properties p, String key) throws CommException{
		String property_value = p.getProperty(key);
		if (property_value == null || property_value.isEmpty())
			return new ASNBuffer(0);
		if (property_value.startsWith("RAND:") || property_value.startsWith("RAND$")) {	
			// get rand value for attribute
			String type = property_value.substring(5);
			TypeRangeValue trv = new TypeRangeValue(type);
			ASNBuffer buffer = new ASNBuffer(50);
			// A new unseeded Random on each call, so each restore draws different values.
			Random r = new Random();
			// A type not listed here encodes nothing, and the buffer comes back with nothing in
			// it.
			switch (trv.type) {
				case "bool":
					buffer.encodeBoolean(-1, r.nextBoolean());
					break;		
				case "boolset":
					byte[] bytes = new byte[1];
					r.nextBytes(bytes);
					buffer.encodeBitString(-1, bytes, 8);
					break;		
				case "real":
					// nextFloat lies in [0,1), so with no range the value lies in [0,100).
					buffer.encodeReal(-1, r.nextFloat() * trv.getRangeFloat());
					break;
				case "uns":
					// nextInt(n) returns 0 through n-1 and throws IllegalArgumentException when n
					// is 0, as in the int and enum cases.
					buffer.encodeUnsigned(-1, r.nextInt(trv.getRangeInt()));
					break;
				case "int":
					buffer.encodeInteger(-1, r.nextInt(trv.getRangeInt()));
					break;		
				case "enum":									
					// "RAND:enum:2" yields 0 or 1, and bare "RAND:enum" yields 0 through 9.
					buffer.encodeEnumerated(-1,
							r.nextInt(trv.getRangeEnum()));					
					break;		
				case "chrstr":
					buffer.encodeCharacterString(-1, ""+ (char) ('A' + r.nextInt(26)), (byte)0);
					break;
				case "double":
					buffer.encodeDouble(-1, r.nextDouble() * trv.getRangeDouble());
					break;
			}
			return buffer;
		}
			
		byte[] asnbytes = decodePropertyValue(property_value);
		if ((asnbytes != null) && (asnbytes.length != 0)) {
			ASNBuffer buf = new ASNBuffer(asnbytes);
			return buf;
		}
		return new ASNBuffer(1);
	}

	/**
	 * The cast requires the object to implement ISaveRestoreObject, and a ClassCastException is
	 * not caught here; a CommException only prints its stack trace, so the remaining properties
	 * still restore.
	 */
	private void processPropertyDecoding(Properties p, String strpid, int pid){
		try{			
			ASNBuffer buf = getPropertyValueFromProperties(p, getObjectPropertyHeaderName() + strpid);
			if (buf.isEmpty())
				return;
			BACnetPacket pkt = new  BACnetPacket(buf.getData(), buf.getLength());
			((ISaveRestoreObject)this.object).decodePropertyRestore(pkt, pid);
		}
		catch (CommException ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Encodes the whole property (index -1) into a fresh packet and stores the trimmed tsByteArray
	 * text under the object's key. On CommException the key is left unset.
	 */
	private void processPropertyEncoding(Properties p, String strpid, int pid){
		try{
			BACnetPacket pkt = new BACnetPacket();			
			object.encodeProperty(pkt, pid, -1);			
			ASNBuffer buf = pkt.getAsnBuffer();
			String output = BACnetDebug.tsByteArray(buf.getData(), -1).trim();
			p.setProperty(getObjectPropertyHeaderName() + strpid, output);
		}
		catch (CommException ex){			
			System.out.println("Property " + strpid + " could not be saved for " + object.getName());
		}		
	}
	/**
	 * Prints one random enum encoding with range 2 and one with the default range of 10.
	 */
	public static void main(String [] args){
		Properties p = new Properties();		
		p.put("xyz", "RAND:enum:2");		
		
			ASNBuffer buf;
			try {
				buf = getPropertyValueFromProperties(p, "xyz");
				System.out.println(BACnetDebug.tsByteArray(buf.getData(), -1));
			} catch (CommException e) {
				e.printStackTrace();
			}
			p.put("abc", "RAND:enum");
			try {
				buf = getPropertyValueFromProperties(p, "abc");
				System.out.println(BACnetDebug.tsByteArray(buf.getData(), -1));
			} catch (CommException e) {
				e.printStackTrace();
			}
			
		
		
	}
	

}
