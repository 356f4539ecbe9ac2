/*
 * Gives the protocol stack a local BACnet device that exposes no properties. init registers
 * handlers for private transfer, I-Am and I-Have, then builds the services-supported list from
 * those handlers. Reading or writing any property fails with an unknown-property error, list
 * add/remove requests are rejected as unrecognized services, and I-Am/I-Have replies are
 * suppressed. The setters store device parameters that the getters return, and tsProperty renders
 * some of them as text.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.IAmServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IHaveServiceExecute;
import com.callazo.green.comm.bacnet.protocol.PrivateTransferServiceExecute;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class NonActiveDevice extends BACnetDevice {

    private static final CJTrace trace = new CJTrace(NonActiveDevice.class);
    
    private String name;
    /**
     * vendorName, modelName and softwareVersion stay null until their setters run, and tsProperty
     * then returns null for them.
     */
    private String vendorName;
    private String modelName;
    private String softwareVersion;


    // Variables
    private int apdu_segment_timeout = 1000;
    private int apdu_timeout = 3000;
    private int apdu_retries = 3;
    
    /**
     * Starts at 4 but the constructor sets it to 0, and no setter exists, so it stays 0; only
     * tsProperty reads it.
     */
    private byte deviceStatus = 4;
    /**
     * This is a code used as an index, not a byte count: getMaxApdu and tsProperty map it through
     * BACnet.maxResponseTranslationArray, so a value set outside that array's range fails with
     * ArrayIndexOutOfBoundsException on lookup.
     */
    private short max_apdu_length_accepted = 3;
    private int segmentation_supported = 3;  // no segmentation
    private int private_vendor_identifier = 24;
    /**
     * Copied when the object is created, so both are 24; neither has a setter, so they stay equal.
     */
    private int public_vendor_identifier = private_vendor_identifier;
    /**
     * Also used as an index, this one into BACnet.maxSegsTranslationArray by getMaxSegments.
     */
    private int max_segments_accepted = 0;
    private String firmware_revision = "0.0";
    private String serial_number = "";
    
	@Override
	public int getProtocolRevision()
	{
		// Always 4; setProtocolRevision ignores what it is given.
		return 4;
	}
	
    public NonActiveDevice(int instance, String name, AddressBindingTable addrBinding)
    {
        super(instance, addrBinding);
        // Overrides the field's initial value of 4.
        deviceStatus = 0;
        this.name = name;
    }


    @Override
    public void init(BACnetProtocol protocol)
    {

        BACnetServer myServer = protocol.getServer();

        // Register the private transfer handler
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(true));
        // The same handler class serves both kinds of private transfer; the flag is true for the
        // confirmed registration and false for the unconfirmed one.
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(false));

        // I Am
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_AM, new IAmServiceExecute());

        // I Have
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_HAVE, new IHaveServiceExecute());

        // Build the supported services list based on what has actually registered a handler
        buildServicesSupported(protocol);
    }

    @Override
    public String toString()
    {
        // Shows only the object id, with a leading space.
        StringBuffer buf = new StringBuffer();
        buf.append(" objid=");
        buf.append(BACnet.intToString(objid));
        return buf.toString();
    }

    @Override
    public void setDesc(String newDesc)
    {
        // No-op
    }

    @Override
    public void setVendorName(String newVendorName)
    {
    	vendorName = newVendorName;
    }

    @Override
    public void setModelName(String newModelName)
    {
    	modelName = newModelName;
    }

    @Override
    public void setSoftwareVersion(String newSoftwareVersion)
    {
    	softwareVersion = newSoftwareVersion;
    }


    @Override
    public void setSegmentationSupported(int supported) {
        segmentation_supported = supported;
    }

    @Override
    public void setMaxAPDU(short max) {
        // setMaxAPDU and setMaxApduLengthAccepted both write the same field.
        max_apdu_length_accepted = max;
    }

    @Override
    public void setMaxSegmentsAccepted(int maxSegs) {
        max_segments_accepted = maxSegs;
    }

    @Override
    public void setFirmwareRevision(String newFirmwareRevision)
    {
    	firmware_revision = newFirmwareRevision;
    }

    @Override
    public void setApduTimeout(int timeout) {
    	this.apdu_timeout = timeout;
    }

    @Override
    public void setApduSegmentTimeout(int timeout) {
    	this.apdu_segment_timeout = timeout;
    }

    @Override
    public void setNumberOfApduRetries(int retries) {
    	this.apdu_retries = retries;
    }

    @Override
    public void setDatabaseRevision(int databaseRevision) {
    	// No-op
    }

    @Override
    public void setMaxApduLengthAccepted(short length) {
    	this.max_apdu_length_accepted = length;
    }

	@Override
	public void setProtocolRevision(int revision) {
		// No-op
	}

	@Override
	public void setSerialNumber(String serialNumber) {
		this.serial_number = serialNumber;
	}

	@Override
	public String getSerialNumber() {
		return serial_number;
	}

	@Override
	public int getPrivateVendorIdentifier() {
		return private_vendor_identifier;
	}

	@Override
	public int getVendorIdentifier() {
		return public_vendor_identifier;
	}

	@Override
	public short getMaxApduLengthAccepted() {
		// Returns the raw code; getMaxApdu below returns the value it translates to.
		return max_apdu_length_accepted;
	}

	@Override
	public short getMaxApdu() {
		return BACnet.maxResponseTranslationArray[max_apdu_length_accepted];
	}

	@Override
	public int getSegmentationSupported() {
		return segmentation_supported;
	}

	@Override
	public int getApduTimeout() {
		return apdu_timeout;
	}

	@Override
	public int getApduSegmentTimeout() {
		return apdu_segment_timeout;
	}

	@Override
	public int getNumberOfApduRetries() {
		return apdu_retries;
	}

	@Override
	public int getInstance() {
		// Derived from objid on each call, not stored separately.
		return BACnet.getObjidInstance(objid);
	}

	@Override
	public int getMaxSegmentsAccepted() {
		return max_segments_accepted;
	}

	@Override
	public int getMaxSegments() {
		return BACnet.maxSegsTranslationArray[max_segments_accepted];
	}


	/**
	 * Because this does nothing, the device never answers a Who-Is with an I-Am.
	 */
	@Override
	protected void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException {
		// No-op

	}

	@Override
	protected void sendIHaveResponse(BACnetPacket p, int objid, String name,
			BACnetServer server) throws CommException {
		// No-op

	}

	@Override
	public int getObjid() {
		return objid;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int[] getAllPropids() {
		// A new empty array is returned on each call, so no properties are listed.
		return new int[0];
	}

	@Override
	public int[] getRequiredPropids() {
		return new int[0];
	}

	@Override
	public int[] getOptionalPropids() {
		return new int[0];
	}

	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index)
			throws CommException {
		// The error carries objid, propid and index, so the caller can report which property was
		// asked for.
		throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null,
                -1,
                objid,
                propid,  // Property
                index,
                -1);

	}

	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index,
			int priority) throws CommException {
		throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null,
                -1,
                objid,
                propid,  // Property
                index,
                -1);

	}

	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		// Adding to a list is rejected as an unrecognized service, the same as removing from one
		// below.
		throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                objid, propid, index);

	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
			throws CommException {
		throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                objid, propid, index);
	}

	@Override
	public String tsProperty(int propid, int index) {
        // Numeric fields become text by string concatenation, and unset string fields come back as
        // null.
        switch (propid)
        {
            case BACnet.PROPID_APDU_TIMEOUT:    // apdu-timeout
                return ""+apdu_timeout;
    
            case BACnet.PROPID_NUMBER_OF_APDU_RETRIES:    // number-of-apdu-retries
                return ""+apdu_retries;
    
            case BACnet.PROPID_VENDOR_NAME:   // vendor-name
            	return vendorName;
    
            case BACnet.PROPID_OBJECT_NAME:    // object-name
                return name;
    
            case BACnet.PROPID_MODEL_NAME:    // model-name
            	return modelName;
    
            case BACnet.PROPID_OBJECT_IDENTIFIER:    // object-identifier
                return BACnetDebug.tsObjid(objid);
    
            case BACnet.PROPID_OBJECT_TYPE:    // object-type
                return "device";
    
            case BACnet.PROPID_SEGMENTATION_SUPPORTED:   // segmentation-supported
                return ""+segmentation_supported;
    
            case BACnet.PROPID_SYSTEM_STATUS:   // system-status
                return BACnetDebug.tsDeviceStatus(deviceStatus);

            case BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED:    // max-apdu-length-accepted
                // Shows the translated value of the code, while segmentation-supported above is
                // shown raw.
                return ""+BACnet.maxResponseTranslationArray[max_apdu_length_accepted];
    
            case BACnet.PROPID_APPLICATION_SOFTWARE_VERSION:    // application-software-version
            	return softwareVersion;
    
	        default:
	            // Any property not listed, including ones that have setters such as serial number,
	            // falls to this text.
	            return "(unknown property)";
        }
	}
    
		
	
}
