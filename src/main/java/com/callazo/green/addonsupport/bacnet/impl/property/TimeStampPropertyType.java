/*
 * Reads and writes a BACnetTimeStamp, a choice of three forms, each carried under its own context
 * tag: tag 0 holds a time, tag 1 an unsigned sequence number and tag 2 a date-time. Decoding
 * switches on the choice context the decoder reports. Encoding switches on the value's choice and
 * wraps the matching encoder in that tag. Any other tag or choice becomes an invalidDataType
 * error.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class TimeStampPropertyType extends ComplexPropertyType<BACnetTimeStamp> {
	
    public static final TimeStampPropertyType instance = new TimeStampPropertyType();

    private TimeStampPropertyType() {
    }

	@Override
	public BACnetTimeStamp decodeComplex(DecodingContext decoder)
			throws CommException, EncodeDecodeException {
		
		// The context number picks the constructor overload, so the decoded type must match the
		// tag; for example, tag 1 yields a sequence-number time stamp.
		switch (decoder.getChoiceContext()) {
		case 0:
			return new BACnetTimeStamp(decoder.decode(BACnetPropertyTypes.time));
		case 1:
			return new BACnetTimeStamp(decoder.decode(BACnetPropertyTypes.unsigned));
		case 2:
			return new BACnetTimeStamp(decoder.decode(DateTimePropertyType.instance));
		default:
			throw new EncodeDecodeException("Unexpected context: " + decoder.getChoiceContext(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unexpected context:" + decoder.getChoiceContext()));
		}
		
	}

	@Override
	public void encodeComplex(EncodingContext encoder, BACnetTimeStamp value)
			throws CommException, EncodeDecodeException {

		// The context numbers here must mirror those in decodeComplex so that an encoded stamp
		// decodes back to the same choice.
		switch (value.getChoice()) {
		case time:
			encoder.forContext(0).encode(BACnetPropertyTypes.time, value.getTime());
			break;
		case sequenceNumber:
			encoder.forContext(1).encode(UnsignedPropertyType.instance, value.getSequenceNumber());
			break;
		case dateTime:
			encoder.forContext(2).encode(DateTimePropertyType.instance, value.getDateTime());
			break;
		default:
			throw new EncodeDecodeException("Unhandled choice " + value.getChoice(), new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType, "Unhandled choice " + value.getChoice()));
		}
		
		
	}

}
