/*
 * Declares the device-object view of a BACnet object: typed getters for each device property, with
 * setters only where the interface declares one. The types come from the BACnet data classes:
 * unsigned counters, strings, enumerations, bit strings, an array and a list. Two plain int
 * methods report counts of local objects, in total and by type.
 */
package com.callazo.green.addonsupport.bacnet.api.device;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;

/**
 * The {@link BACnetObjectProperties} of a {@link DeviceObject}.
 *
 */
public interface DeviceObjectProperties extends BACnetObjectProperties {

    /**
     * APDU timeout, segment timeout and retries come in get/set pairs. This lets the values that
     * DeviceObjectBuilder can expose also be changed at run time.
     */
    public BACnetUnsigned getApduTimeout ();
    public void setApduTimeout (BACnetUnsigned data);

    public BACnetString getApplicationSoftwareVersion ();
    public void setApplicationSoftwareVersion (BACnetString data);

    public BACnetUnsigned getDatabaseRevision ();
    public void setDatabaseRevision (BACnetUnsigned data);

    public BACnetString getFirmwareRevision ();
    public void setFirmwareRevision (BACnetString data);

    public BACnetUnsigned getApduLengthAccepted ();
    public void setApduLengthAccepted (BACnetUnsigned data);

    public BACnetString getModelName ();
    public void setModelName (BACnetString data);

    public BACnetUnsigned getApduRetries ();
    public void setApduRetries (BACnetUnsigned data);

    /**
     * The object list has no setter in this interface, so callers read it but cannot replace it
     * through this type.
     */
    public BACnetArray<BACnetObjectIdentifier> getObjectList ();

    public BACnetBitString getObjectTypesSupported ();

    public BACnetUnsigned getProtocolRevision ();
    public void setProtocolRevision (BACnetUnsigned data);

    /**
     * Supported services and supported object types are bit strings. There is a getter for each
     * but no setter.
     */
    public BACnetBitString getServiceSupported ();

    public BACnetUnsigned getProtocolVersion ();

    /**
     * Segmentation support is an enumerated value, unlike the unsigned numeric properties around
     * it, and it can be set.
     */
    public BACnetEnumerated getSegmentationSupported ();
    public void setSegmentationSupported (BACnetEnumerated value);

    /**
     * System status, vendor identifier and protocol version are exposed through getters only.
     */
    public BACnetEnumerated getSystemStatus ();

    public BACnetUnsigned getVendorIdentifier ();

    public BACnetString getVendorName ();

    /**
     * The vendor name is writable even though the vendor identifier above it is not.
     */
    public void setVendorName (BACnetString data);

    public BACnetString getDescription ();
    public void setDescription (BACnetString data);

    public BACnetUnsigned getMaxSegmentsAccepted();

    public void setMaxSegmentsAccepted(BACnetUnsigned data);

    public BACnetUnsigned getApduSegmentTimeout ();

    public void setApduSegmentTimeout (BACnetUnsigned data);

    /**
     * Device address bindings are returned as a BACnetList rather than an array, and there is no
     * setter.
     */
    public BACnetList<BACnetAddressBinding> getDeviceAddressBinding ();
    public BACnetString getSerialNumber ();
    public void setSerialNumber (BACnetString data);
    /**
     * These counts are plain Java ints, not BACnet data wrappers. The second one filters by a
     * BACnetObjectTypes value.
     */
    public int getLocalObjectsCount();
    public int getLocalObjectsTypeCount(BACnetObjectTypes type);


}
