/*
 * Decodes and encodes an address binding as an object identifier followed by an address, handing
 * each part to the matching shared property type. Both methods use the same order, so reordering
 * only one of them breaks round trips.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class AddressBindingPropertyType extends ComplexPropertyType<BACnetAddressBinding>{
    public static final AddressBindingPropertyType instance = new AddressBindingPropertyType();

    private AddressBindingPropertyType(){}

    @Override
    public BACnetAddressBinding decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        // The identifier has to come first. The address decoder then reads a network number and a
        // MAC address from the same stream.
        BACnetObjectIdentifier objectIdentifier = decoder.decode(ObjectIdentifierPropertyType.instance);
        BACnetAddress address = decoder.decode(AddressPropertyType.instance);
        return new BACnetAddressBinding(objectIdentifier,address);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetAddressBinding value) throws CommException, EncodeDecodeException {
        encoder.encode(ObjectIdentifierPropertyType.instance, value.getObjectIdentifier());
        encoder.encode(AddressPropertyType.instance, value.getAddress());
    }
}
