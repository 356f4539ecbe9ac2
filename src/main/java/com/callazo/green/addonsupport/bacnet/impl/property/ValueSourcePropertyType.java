/*
 * Reads and writes a BACnetValueSource, a choice among none, a device object reference and an
 * address, each under its own context tag. Decoding probes tags 0, 1 and 2 in turn and builds the
 * matching variant, while encoding switches on the value's choice. A tag or choice outside these
 * three is reported as a reject with rejectInvalidTag.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetValueSource;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class ValueSourcePropertyType extends ComplexPropertyType<BACnetValueSource>
{
	
	public static final ValueSourcePropertyType instance = new ValueSourcePropertyType();

    private ValueSourcePropertyType() {
    }

	@Override
	public BACnetValueSource decodeComplex(DecodingContext decoder)
			throws CommException, EncodeDecodeException {
		
		if (decoder.isContext(0)) {
			// Tag 0 carries only a null, which must still be consumed before the empty source is
			// returned.
			decoder.forContext(0).nil();
    		return new BACnetValueSource();
    	} else if (decoder.isContext(1)) {
    		final BACnetDeviceObjectReference dor = decoder.forContext(1).decode(DeviceObjectReferencePropertyType.instance);
    		return new BACnetValueSource(dor);
    	} else if (decoder.isContext(2)) {
    		final BACnetAddress address = decoder.forContext(2).decode(AddressPropertyType.instance);
    		return new BACnetValueSource(address);
    	}
    		throw new EncodeDecodeException("Invalid Tag", new BACnetException(ErrorClasses.reject, ErrorCodes.rejectInvalidTag, "Invalid Tag"));
	}

	@Override
	public void encodeComplex(EncodingContext encoder, BACnetValueSource value) throws CommException, EncodeDecodeException {
		
		// Tag numbers must match those in decodeComplex: nullValue uses 0, object 1 and address 2,
		// even though the cases below appear in a different order.
		switch (value.getChoice()) {
		case nullValue:
			encoder.forContext(0).nil();
			break;
		case address:
			encoder.forContext(2).encode(AddressPropertyType.instance, value.getAddress());
			break;
		case object:
			encoder.forContext(1).encode(DeviceObjectReferencePropertyType.instance, value.getObject());
			break;
		default:
			throw new EncodeDecodeException("Invalid Tag", new BACnetException(ErrorClasses.reject, ErrorCodes.rejectInvalidTag, "Invalid Tag"));
		}
		
	}

}
