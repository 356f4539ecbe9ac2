/*
 * Decodes and encodes an address as a network number (unsigned) followed by a MAC address (octet
 * string), using the shared unsigned and octet-string property types.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class AddressPropertyType extends ComplexPropertyType<BACnetAddress>{
    public static final AddressPropertyType instance = new AddressPropertyType();

    private AddressPropertyType(){}

    @Override
    public BACnetAddress decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // This order matches encodeComplex: network number first, then MAC address. The address
        // binding type relies on this same sequence when it nests an address.
        BACnetUnsigned networkNumber = decoder.decode(UnsignedPropertyType.instance);
        BACnetOctetString macAddress = decoder.decode(OctetStringPropertyType.instance);
        return new BACnetAddress(networkNumber,macAddress);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetAddress value) throws CommException, EncodeDecodeException {
        encoder.encode(UnsignedPropertyType.instance, value.getNetworkNumber());
        encoder.encode(OctetStringPropertyType.instance, value.getMacAddress());
    }
}
