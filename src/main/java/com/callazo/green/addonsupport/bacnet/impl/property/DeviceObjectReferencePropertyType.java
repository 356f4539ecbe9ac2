/*
 * Converts a device-object reference between its decoded object and context-tagged fields in a
 * BACnet buffer. The fields are an optional device identifier under tag 0, followed by a required
 * object identifier under tag 1. Decode and encode use the same order, and the device field is
 * written only when the reference has one.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class DeviceObjectReferencePropertyType extends ComplexPropertyType<BACnetDeviceObjectReference>
{
    public static final DeviceObjectReferencePropertyType instance = new DeviceObjectReferencePropertyType();

    private DeviceObjectReferencePropertyType() {}

    @Override
    public BACnetDeviceObjectReference decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // Null marks an absent tag 0 and selects the one-argument constructor below.
        BACnetObjectIdentifier deviceIdentifier = null;
        if (decoder.isContext(0))
        {
            deviceIdentifier = decoder.forContext(0).decode(ObjectIdentifierPropertyType.instance);
        }
        BACnetObjectIdentifier objectIdentifier = decoder.forContext(1).decode(ObjectIdentifierPropertyType.instance);

        if (deviceIdentifier == null)
        {
            return new BACnetDeviceObjectReference(objectIdentifier);
        }
        else
        {
            return new BACnetDeviceObjectReference(deviceIdentifier, objectIdentifier);
        }
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDeviceObjectReference value) throws CommException, EncodeDecodeException
    {
        // Leaving out tag 0 here matches decodeComplex, which then builds a reference from the
        // object identifier alone.
        if (value.hasDeviceIdentifier())
        {
            encoder.forContext(0).encode(ObjectIdentifierPropertyType.instance, value.getDeviceIdentifier());
        }
        encoder.forContext(1).encode(ObjectIdentifierPropertyType.instance, value.getObjectIdentifier());
    }
}
