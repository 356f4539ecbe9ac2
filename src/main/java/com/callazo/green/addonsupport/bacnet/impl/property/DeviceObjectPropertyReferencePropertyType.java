/*
 * Converts a device-object-property reference between its decoded object and context-tagged fields
 * 0 to 3 in a BACnet buffer. Decoding reads the tags in ascending order and fills absent optional
 * fields with defaults. Encoding writes the same order and leaves out optional fields, so the two
 * methods mirror each other.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CommException;

import java.util.Optional;

public class DeviceObjectPropertyReferencePropertyType extends ComplexPropertyType<BACnetDeviceObjectPropertyReference>
{
    /**
     * Single shared instance; the constructor is private, so every caller uses this object.
     */
    public static final DeviceObjectPropertyReferencePropertyType instance = new DeviceObjectPropertyReferencePropertyType();

    private DeviceObjectPropertyReferencePropertyType() {}

    @Override
    public BACnetDeviceObjectPropertyReference decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // Tags 0 and 1 are read without a presence check, and the optional tags 2 and 3 can only
        // follow them in this order.
        BACnetObjectIdentifier objectIdentifier = decoder.forContext(0).decode(ObjectIdentifierPropertyType.instance);
        BACnetPropertyIdentifier propertyIdentifier = decoder.forContext(1).decode(PropertyIdentifierPropertyType.instance);
        Optional<BACnetUnsigned> arrayIndex = Optional.empty();
        // Tag 2 is optional; when the next item carries a different tag, the array index stays
        // empty.
        if (decoder.isContext(2))
        {
            arrayIndex = Optional.of(decoder.forContext(2).decode(UnsignedPropertyType.instance));
        }
        // Device 4194303 is the wildcard instance, used when no device identifier is present
        BACnetObjectIdentifier deviceIdentifier = new BACnetObjectIdentifier(BACnet.OBJTYPE_DEVICE, BACnetDeviceObjectPropertyReference.WILDCARD_INSTANCE);
        // The wildcard default is replaced only when tag 3 is actually present.
        if (decoder.isContext(3))
        {
            deviceIdentifier = decoder.forContext(3).decode(ObjectIdentifierPropertyType.instance);
        }
        return new BACnetDeviceObjectPropertyReference(objectIdentifier, propertyIdentifier, arrayIndex, deviceIdentifier);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetDeviceObjectPropertyReference value) throws CommException,
            EncodeDecodeException
    {
        encoder.forContext(0).encode(ObjectIdentifierPropertyType.instance, value.getObjectIdentifier());
        encoder.forContext(1).encode(PropertyIdentifierPropertyType.instance, value.getPropertyIdentifier());
        if (value.getArrayIndex().isPresent())
        {
            encoder.forContext(2).encode(UnsignedPropertyType.instance, value.getArrayIndex().get());
        }
        // A wildcard device instance is left out rather than written, so a reference decoded
        // without tag 3 encodes back without it.
        if (!CommUtility.isWildCardInstance(value.getDeviceIdentifier().getInstance()))
        {
            encoder.forContext(3).encode(ObjectIdentifierPropertyType.instance, value.getDeviceIdentifier());
        }
    }
}
