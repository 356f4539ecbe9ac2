/*
 * Implements a BACnet device object whose property values are kept in a separate
 * IBACnetDeviceProperties holder, so most getters and setters here just forward to it.
 * Construction sets the device status in that holder, and init then registers the ReadProperty,
 * I-Am and, when configured, I-Have handlers on the protocol's server and builds the supported
 * service and object lists. Remote reads pass through encodeProperty, which writes one property
 * value into a packet, and writes pass through decodeProperty, which accepts only the description
 * and object name. tsProperty renders the same properties as display text. Properties not handled
 * in any of these switches fall through to BACnetDevice.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * BACnet device object for a minimal device; device properties are held in an IBACnetDeviceProperties.
 */
public class BACnetMinDeviceSpec extends BACnetDevice
{
	private final static CJTrace trace = new CJTrace(BACnetMinDeviceSpec.class);
	
	/**
	 * Holder shared by the accessors, encodeProperty, decodeProperty, tsProperty and the I-Am and
	 * I-Have senders, so a value changed through a setter is what the next read or announcement
	 * reports.
	 */
	private IBACnetDeviceProperties properties;

	public BACnetMinDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding) {
		// Builds a default properties holder from the instance, name and public vendor id, then
		// defers to the holder-taking constructor.
		this(instance, new BACnetDeviceProperties(instance, name, publicVendorId), addrBinding);
	}

	public BACnetMinDeviceSpec(int instance, IBACnetDeviceProperties properties, AddressBindingTable addrBinding) {
		super(instance, addrBinding);
		this.properties = properties;
		// Status is written into the holder as soon as it is attached; cleanUp later overwrites it
		// with 4.
		properties.setDeviceStatus(0);
	}

	public int[] getRequiredPropids()
	{
		// The result is the base class's required ids followed by those the holder reports, joined
		// by concatArrays.
		int[] mylist = super.getRequiredPropids();
		mylist = BACnet.concatArrays(mylist, properties.getRequiredPropidArray());
		return mylist;
	}


	public int[] getOptionalPropids()
	{
		int[] mylist = super.getOptionalPropids();
		mylist = BACnet.concatArrays(mylist, properties.getOptionalPropidArray());
		return mylist;
	}

	public void init(BACnetProtocol protocol) {
		BACnetServer myServer = protocol.getServer();

		//register each service this device object can support:
		myServer.registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY,
				new ReadPropertyServiceExecute());


		//Unconfirmed services:
		myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_AM,
				new IAmServiceExecute());

		// I-Have is registered only when the environment property bacnet.service.i_have is true;
		// when it is absent, the default false leaves the handler out.
		if(CommEnvironment.getBoolProperty("bacnet.service.i_have",false)){
			myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_HAVE,
					new IHaveServiceExecute());
		}

		// setup the list of services that the device supports
		buildServicesSupported(protocol);

		//Object Support Indicator
		myServer.registerObjectSupport(BACnetObjectsSupported.DEVICE);

		// setup the list of objects that the device supports
		buildObjectsSupported(protocol);
	}

	public String toString()
	{
		// Produces text such as " objid=<objid text> Segmentation state=NONE", with the leading
		// space kept.
		StringBuilder buf = new StringBuilder();
		buf.append(" objid=");
		buf.append(BACnet.intToString(objid));
		buf.append(" Segmentation state=");
		buf.append(getSegmentationStatus());
		return buf.toString();
	}

	private String getSegmentationStatus() {
		// Maps the segmentation code to a label: 0 gives BOTH, 1 TRANSMIT ONLY, 2 RECEIVE ONLY, 3
		// NONE, and any other value UNKNOWN.
		switch (getSegmentationSupported()) {
			case 0:
				return "BOTH";
			case 1:
				return "TRANSMIT ONLY";
			case 2:
				return "RECEIVE ONLY";
			case 3:
				return "NONE";
			default:
				return "UNKNOWN";
		}
	}

	public void setDesc(String newDesc)
	{
		properties.setDesc(newDesc);
	}

	public void setVendorName(String newVendorName) {
		properties.setVendorName(newVendorName);
	}

	public void setModelName(String newModelName)
	{
		properties.setModelName(newModelName);
	}

	public void setSoftwareVersion(String newSoftwareVersion)
	{
		properties.setSoftwareVersion(newSoftwareVersion);
	}

	public void setFirmwareRevision(String newFirmwareRevision)
	{
		properties.setFirmwareRevision(newFirmwareRevision);
	}

	public void setDatabaseRevision(int databaseRevision)
	{
		properties.setDatabaseRevision(databaseRevision);
	}

	public void setMaxApduLengthAccepted(short length)
	{
		properties.setMaxApduLengthAccepted(length);
	}

	public void setProtocolRevision(int revision)
	{
		properties.setProtocolRevision(revision);
	}

	public void setApduTimeout(int timeout)
	{
		properties.setApduTimeout(timeout);
	}

	public void setNumberOfApduRetries(int retries)
	{
		properties.setNumberOfApduRetries(retries);
	}

	public void setApduSegmentTimeout(int timeout)
	{
		properties.setApduSegmentTimeout(timeout);
	}

	public int getPrivateVendorIdentifier()
	{
		return properties.getPrivateVendorIdentifier();
	}

	public int getVendorIdentifier()
	{
		return properties.getPublicVendorIdentifier();
	}

	public short getMaxApduLengthAccepted()
	{
		return properties.getMaxApduLengthAccepted();
	}

	public short getMaxApdu()
	{
		return properties.getMaxApdu();
	}

	public int getSegmentationSupported()
	{
		return properties.getSegmentationSupported();
	}

	public int getMaxSegmentsAccepted(){ return properties.getMaxSegmentsAccepted(); }

	public int getMaxSegments()
	{
		return properties.getMaxSegments();
	}

	public int getApduTimeout()
	{
		return properties.getApduTimeout();
	}

	public int getApduSegmentTimeout()
	{
		return properties.getApduSegmentTimeout();
	}

	public int getNumberOfApduRetries()
	{
		return properties.getNumberOfApduRetries();
	}

	public int getInstance()
	{
		// The instance number is extracted from the packed object id rather than read from the
		// holder.
		return BACnet.getObjidInstance(objid);
	}

	public String getDescription()
	{
		return properties.getDescription();
	}

	public String getVendorName()
	{
		return properties.getVendorName();
	}

	public int getDeviceStatus()
	{
		return properties.getDeviceStatus();
	}

	public String getSoftwareVersion()
	{
		return properties.getSoftwareVersion();
	}

	public String getFirmwareRevision() {
		return properties.getFirmwareRevision();
	}

	public int getProtocolVersion() {
		return properties.getProtocolVersion();
	}


	public int getDatabaseRevision ()
	{
		return properties.getDatabaseRevision();
	}

	public void setSegmentationSupported(int supported) {
		properties.setSegmentationSupported(supported);
	}

	public void setMaxAPDU( short max ){
		properties.setMaxAPDU(max);
	}

	public void setMaxSegmentsAccepted( int max ) {
		properties.setMaxSegmentsAccepted(max);
	}

	public void setALCSerialNumber( String sn ) {
		properties.setALCSerialNumber(sn);
	}

	public void setSerialNumber ( String sn )
	{
		// Stores the value through the same holder setter as setALCSerialNumber, so both
		// serial-number properties read back the same string.
		properties.setALCSerialNumber(sn);
	}

	public int getProtocolRevision ()
	{
		return properties.getProtocolRevision();
	}

	public String getSerialNumber ()
	{
		return properties.getSerialNumber();
	}

	public String getModelName ()
	{
		return properties.getModelName();
	}

	public void cleanUp()
	{
		super.cleanUp();
		// The base cleanup runs first, then the status is set in the holder so later reads of the
		// system status property return 4.
		properties.setDeviceStatus(4); //set device status to 4
	}

	public int getObjid(){
		return objid;
	}

	public String getName() {
		return properties.getObjectName();
	}

	public void updateDeviceName(String name) {
		// The name is updated in both the base class and the holder, because getName and the
		// object-name property read only the holder.
		super.updateDeviceName(name);
		properties.setObjectName(name);
	}

	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
	{
		// Each case writes exactly one value with the context tag -1; any property id not listed
		// here is passed on to BACnetDevice.encodeProperty.
		switch (propid) {
			case BACnet.PROPID_APDU_SEGMENT_TIMEOUT: // APDU segment timeout
				// When segmentation code 3 (NONE in getSegmentationStatus) is set, the segment
				// timeout is reported as an unknown property rather than encoded.
				if (getSegmentationSupported() == 3)
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
				p.encodeUnsigned(-1, properties.getApduSegmentTimeout());
				break;
			case BACnet.PROPID_APDU_TIMEOUT: // APDU timeout
				p.encodeUnsigned(-1, properties.getApduTimeout());
				break;
			case BACnet.PROPID_APPLICATION_SOFTWARE_VERSION: // software version
				p.encodeCharacterString(-1, properties.getSoftwareVersion(), (byte) 0);
				break;
			case BACnet.PROPID_DESCRIPTION: // description
				p.encodeCharacterString(-1, properties.getDescription(), (byte) 0);
				break;
			case BACnet.PROPID_DEVICE_ADDRESS_BINDING: // device address binding
				encodeDeviceAddressBindingProperty(p);
				break;
			case BACnet.PROPID_FIRMWARE_REVISION: // firmware revision
				p.encodeCharacterString(-1, properties.getFirmwareRevision(), (byte) 0);
				break;
			case BACnet.PROPID_LOCAL_DATE: // local date
				// Four bytes are built for encodeDate in the order year offset, month, day of
				// month, day of week.
				byte[] date = new byte[4];
				Date datetime = new Date();
				// getYear() counts from 1900, so the byte holds year minus 1900 (e.g. 2024 gives
				// 124); the month is shifted from 0-based to 1-based and getDay()'s 0 for Sunday
				// is sent as 7.
				date[0] = (byte) datetime.getYear();
				date[1] = (byte) (datetime.getMonth() + 1);
				date[2] = (byte) datetime.getDate();
				date[3] = (byte) (datetime.getDay() == 0 ? 7 : datetime.getDay());
				p.encodeDate(-1, date, 4);
				break;
			case BACnet.PROPID_LOCAL_TIME: // local time
				byte[] time = new byte[4];
				Date timedate = new Date();
				// Hours, minutes and seconds come from the current local clock; the fourth byte,
				// hundredths, is always sent as 0.
				time[0] = (byte) timedate.getHours();
				time[1] = (byte) timedate.getMinutes();
				time[2] = (byte) timedate.getSeconds();
				time[3] = (byte) 0x00;
				p.encodeTime(-1, time, 4);
				break;
			case BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED: // max APDU length accepted
				// The stored max-APDU value is an index into maxResponseTranslationArray, and the
				// translated entry is what gets encoded; an index outside the array raises
				// ArrayIndexOutOfBoundsException.
				p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[properties.getMaxApduLengthAccepted()]);
				break;
			case BACnet.PROPID_MODEL_NAME: // model name
				p.encodeCharacterString(-1, properties.getModelName(), (byte) 0);
				break;
			case BACnet.PROPID_NUMBER_OF_APDU_RETRIES: // number of APDU retries
				p.encodeUnsigned(-1, properties.getNumberOfApduRetries());
				break;
			case BACnet.PROPID_OBJECT_IDENTIFIER: // object identifier
				p.encodeObjectId(-1, objid);
				break;
			case BACnet.PROPID_OBJECT_LIST: // object list
				// The object list receives the requested index, because it is one of the two
				// properties that accept array access.
				encodeObjectListProperty(p, index);
				break;
			case BACnet.PROPID_OBJECT_NAME: // object name
				p.encodeCharacterString(-1, properties.getObjectName(), (byte) 0);
				break;
			case BACnet.PROPID_OBJECT_TYPE: // object type: device
				p.encodeEnumerated(-1, 8);
				break;
			case BACnet.PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED: // objects supported
				p.encodeBitStringFromString(-1, getObjectsSupported());
				break;
			case BACnet.PROPID_PROTOCOL_SERVICES_SUPPORTED: // services supported
				p.encodeBitStringFromString(-1, getServicesSupported());
				break;
			case BACnet.PROPID_PROTOCOL_VERSION: // protocol version
				p.encodeUnsigned(-1, properties.getProtocolVersion());
				break;
			case BACnet.PROPID_SEGMENTATION_SUPPORTED: // segmentation supported
				p.encodeEnumerated(-1, properties.getSegmentationSupported());
				break;
			case BACnet.PROPID_SYSTEM_STATUS: // device status
				p.encodeEnumerated(-1, properties.getDeviceStatus());
				break;
			case BACnet.PROPID_VENDOR_IDENTIFIER: // vendor identifier
				p.encodeUnsigned(-1, properties.getPublicVendorIdentifier());
				break;
			case BACnet.PROPID_VENDOR_NAME: // vendor name
				p.encodeCharacterString(-1, properties.getVendorName(), (byte) 0);
				break;
			case BACnet.PROPID_PROTOCOL_REVISION: // protocol revision
				p.encodeUnsigned(-1, properties.getProtocolRevision());
				break;
			case BACnet.PROPID_DATABASE_REVISION: // database revision
				p.encodeUnsigned(-1, properties.getDatabaseRevision());
				break;
			case BACnet.PROPID_MAX_SEGMENTS_ACCEPTED: // max segments accepted
				// As with the segment timeout, max segments accepted is hidden as unknown when
				// segmentation code 3 is set.
				if (getSegmentationSupported() == 3)
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
				p.encodeUnsigned(-1, properties.getMaxSegments());
				break;
			case BACnet.PROPID_PROPERTY_LIST: // property list
				// A helper built for this device, with an empty name and this instance number,
				// encodes the property list and handles the array index.
				new ObjectHelper(this, "", getInstance()).encodePropertyListProperty(p, index);
				break;
			case BACnet.PROPID_SERIAL_NUMBER: // serial number
			// Both serial-number property ids are encoded from the same holder value.
			case BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER:
				p.encodeCharacterString(-1, properties.getSerialNumber(), (byte) 0);
				break;
			case BACnet.PROPID_ACTIVE_LOCALE: // locale
				p.encodeUnsigned(-1, properties.getLocale());
				break;
			default:
				super.encodeProperty(p, propid, index);
				break;
		}
		// Runs after the switch, so for any other property, including those handled by the base
		// class, an index other than -1 still ends in a not-an-array error after the value has
		// been encoded. For example, reading the vendor name with index 2 encodes the name and
		// then throws.
		if ((index != -1) && (propid != BACnet.PROPID_OBJECT_LIST)
				&& (propid != BACnet.PROPID_PROPERTY_LIST)) {
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);
		}
	}

	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
		// This check runs before the switch, so on a device with segmentation code 3 a write to
		// either segmentation property reports unknown property instead of write-access-denied.
		if (getSegmentationSupported() == 3) {
			if ((propid == BACnet.PROPID_MAX_SEGMENTS_ACCEPTED) || (propid == BACnet.PROPID_APDU_SEGMENT_TIMEOUT)) {
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
			}
		}
		switch (propid) {
			case BACnet.PROPID_APDU_SEGMENT_TIMEOUT:
			case BACnet.PROPID_APDU_TIMEOUT:
			case BACnet.PROPID_APPLICATION_SOFTWARE_VERSION:
			case BACnet.PROPID_DEVICE_ADDRESS_BINDING:
			case BACnet.PROPID_FIRMWARE_REVISION:
			case BACnet.PROPID_LOCAL_DATE:
			case BACnet.PROPID_LOCAL_TIME:
			case BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED:
			case BACnet.PROPID_MODEL_NAME:
			case BACnet.PROPID_NUMBER_OF_APDU_RETRIES:
			case BACnet.PROPID_OBJECT_IDENTIFIER:
			case BACnet.PROPID_OBJECT_TYPE:
			case BACnet.PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED:
			case BACnet.PROPID_PROTOCOL_SERVICES_SUPPORTED:
			case BACnet.PROPID_PROTOCOL_VERSION:
			case BACnet.PROPID_SEGMENTATION_SUPPORTED:
			case BACnet.PROPID_SYSTEM_STATUS:
			case BACnet.PROPID_VENDOR_IDENTIFIER:
			case BACnet.PROPID_VENDOR_NAME:
			case BACnet.PROPID_PROTOCOL_REVISION:
			case BACnet.PROPID_DATABASE_REVISION:
			case BACnet.PROPID_MAX_SEGMENTS_ACCEPTED:
			case BACnet.PROPID_ACTIVE_LOCALE:
			case BACnet.PROPID_SERIAL_NUMBER:
			case BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER:
				// write access denied
				if (index != -1)
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
							BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1,
							objid, propid, index, -1);
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1,
						objid, propid, index, -1);
			case BACnet.PROPID_DESCRIPTION:
				if (index != -1)
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);
				// The description is decoded as a character string and stored directly in the
				// holder.
				properties.setDesc(p.decodeCharacterString(-1));
				break;
			case BACnet.PROPID_OBJECT_LIST: // not writeable
			case BACnet.PROPID_PROPERTY_LIST:
				// The object and property lists reject every write with write-access-denied,
				// whatever the index.
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objid, propid, index, -1);
			case BACnet.PROPID_OBJECT_NAME:
				if (index != -1)
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);
				// Only the holder's name changes here; unlike updateDeviceName, the base class is
				// not updated.
				properties.setObjectName(p.decodeCharacterString(-1));
				break;
			default:
				super.decodeProperty(p, propid, index, priority);
				break;
		}
	}

	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
		// Adding to the device address binding list is handled locally; additions to any other
		// property go to the base class.
		switch (propid) {
			case BACnet.PROPID_DEVICE_ADDRESS_BINDING:
				decodeAddListElementDeviceAddressBinding(p);
				break;
			default:
				super.decodeAddListElement(p, propid, index);
				break;
		}
	}

	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
		// Removing from the address binding list is handled locally; removals from any other
		// property go to the base class.
		switch (propid) {
			case BACnet.PROPID_DEVICE_ADDRESS_BINDING:
				decodeRemoveListElementDeviceAddressBinding(p);
				break;
			default:
				super.decodeRemoveListElement(p, propid, index);
				break;
		}
	}

	/**
	 * Returns display text, not an encoded value. Unlike encodeProperty, an unlisted property id
	 * returns "(unknown property)" instead of delegating, and the index is ignored.
	 */
	public String tsProperty(int propid, int index) {
		switch (propid) {
			case BACnet.PROPID_APDU_SEGMENT_TIMEOUT:
				return "" + properties.getApduSegmentTimeout();
			case BACnet.PROPID_APDU_TIMEOUT:
				return "" + properties.getApduTimeout();
			case BACnet.PROPID_APPLICATION_SOFTWARE_VERSION:
				return properties.getSoftwareVersion();
			case BACnet.PROPID_DESCRIPTION:
				return properties.getDescription();
			case BACnet.PROPID_DEVICE_ADDRESS_BINDING:
				return "(addr binding)";
			case BACnet.PROPID_FIRMWARE_REVISION:
				return properties.getFirmwareRevision();
			case BACnet.PROPID_LOCAL_DATE:
				Date date = new Date();
				// Formats the date as month-day-year with a four-digit year; for example 5 March
				// 2024 gives "3-5-2024".
				return (date.getMonth() + 1) + "-" + date.getDate() + "-" + (date.getYear() + 1900);
			case BACnet.PROPID_LOCAL_TIME:
				Date time = new Date();
				// The fields are not zero-padded, so 09:05:03 is shown as "9:5:3".
				return time.getHours() + ":" + time.getMinutes() + ":" + time.getSeconds();
			case BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED:
				return "" + BACnet.maxResponseTranslationArray[properties.getMaxApduLengthAccepted()];
			case BACnet.PROPID_MODEL_NAME:
				return properties.getModelName();
			case BACnet.PROPID_NUMBER_OF_APDU_RETRIES:
				return "" + properties.getNumberOfApduRetries();
			case BACnet.PROPID_OBJECT_IDENTIFIER:
				return BACnetDebug.tsObjid(objid);
			case BACnet.PROPID_OBJECT_LIST:
				return getLocalObjectTableAsString();
			case BACnet.PROPID_OBJECT_NAME:
				return properties.getObjectName();
			case BACnet.PROPID_OBJECT_TYPE:
				return "device";
			case BACnet.PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED:
				return getObjectsSupported();
			case BACnet.PROPID_PROTOCOL_SERVICES_SUPPORTED:
				return getServicesSupported();
			case BACnet.PROPID_PROTOCOL_VERSION:
				return "" + properties.getProtocolVersion();
			case BACnet.PROPID_SEGMENTATION_SUPPORTED:
				return "" + properties.getSegmentationSupported();
			case BACnet.PROPID_SYSTEM_STATUS:
				return BACnetDebug.tsDeviceStatus(properties.getDeviceStatus());
			case BACnet.PROPID_VENDOR_IDENTIFIER:
				return "" + properties.getPublicVendorIdentifier();
			case BACnet.PROPID_VENDOR_NAME:
				return properties.getVendorName();
			case BACnet.PROPID_PROTOCOL_REVISION:
				return "" + properties.getProtocolRevision();
			case BACnet.PROPID_DATABASE_REVISION:
				return "" + properties.getDatabaseRevision();
			case BACnet.PROPID_MAX_SEGMENTS_ACCEPTED:
				return "" + properties.getMaxSegments();
			case BACnet.PROPID_PROPERTY_LIST:
				// The ids from getAllPropids are printed in List.toString form, as comma-separated
				// numbers inside square brackets.
				return Arrays.stream(this.getAllPropids()).mapToObj(String::valueOf).collect(Collectors.toList()).toString();
			case BACnet.PROPID_SERIAL_NUMBER:
			case BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER:
				return properties.getSerialNumber();
			case BACnet.PROPID_ACTIVE_LOCALE:
				return ""+properties.getLocale();
			default:
				return "(unknown property)";
		}
	}

	/**
	 * Joins the local object table with CRLF separators and no trailing separator; an empty table
	 * gives an empty string.
	 */
	private String getLocalObjectTableAsString() {
		StringBuffer buf = new StringBuffer();
		List list = getLocalObjectTable();
		boolean firsttime = true;
		for (Object obj : list) {
			// Each table entry is expected to be a String; any other type throws
			// ClassCastException at this cast.
			String objid = (String) obj;
			if (!firsttime)
				buf.append("\r\n");
			firsttime = false;
			buf.append(objid);
		}
		return buf.toString();
	}

	protected void sendIHaveResponse(BACnetPacket p, int objid, String name, BACnetServer server) throws CommException {

		// Each response is built in a new 100-byte buffer, replacing whatever buffer the packet
		// held.
		p.setBuffer(new ASNBuffer(100));

		// The objid parameter shadows the field, so the device's own id has to come from getObjid.
		int devid = getObjid();

		if(trace.detail)
			trace.info("Sending I-am :" + BACnet.intToDisplayString(devid));

		// The payload order is device id, then the found object's id, then its name, followed by
		// the I-Have service choice and an unconfirmed send.
		p.resetWritePointers();
		p.encodeObjectId(-1, devid);
		p.encodeObjectId(-1, objid);
		p.encodeCharacterString(-1, name, (byte) 0);
		p.setServiceChoice(BACnet.I_HAVE); // I-Have
		server.sendUnconfirmed(p);
	}

	protected void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException {

		int devid = getObjid();

		// A device id whose instance reads as -1 sends no I-Am at all; the skip is only traced
		// when detail tracing is on.
		if(BACnet.getObjidInstance(devid) == -1){
				if(trace.detail)
					trace.info("Failed Sending I-Am; Invalid Device ID :" + BACnet.intToDisplayString(devid));
		}else{
			// The I-Am payload is device id, max APDU, segmentation code and public vendor id,
			// encoded in that order into a new 200-byte buffer.
			p.setBuffer(new ASNBuffer(200));
			if (trace.detail)
				trace.info("Sending I-Am :" + BACnet.intToDisplayString(devid));

			p.resetWritePointers();
			p.encodeObjectId(-1, devid);
			p.encodeUnsigned(-1, getMaxApdu());
			p.encodeEnumerated(-1, getSegmentationSupported());
			p.encodeUnsigned(-1, properties.getPublicVendorIdentifier());
			p.setServiceChoice(BACnet.I_AM); // I-Am
			server.sendUnconfirmed(p);
		}
	}
}
