/*
 * Encodes and decodes a host address as a choice of three forms, selected by context tag. Tag 0
 * means none and carries a null, tag 1 is an IP address as an octet string, and tag 2 is a host
 * name as a character string. Decode picks its branch from the incoming choice context and encode
 * picks it from the value's choice, so the two tag numberings must stay matched. An unknown tag or
 * an unhandled choice raises EncodeDecodeException, wrapping a BACnetException with the property
 * class and the invalidDataType code.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class HostAddressPropertyType extends ComplexPropertyType<BACnetHostAddress>
{
    public final static HostAddressPropertyType instance = new HostAddressPropertyType();

    private HostAddressPropertyType()
    {
    }

    @Override
    public BACnetHostAddress decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        BACnetHostAddress result;
        switch(decoder.getChoiceContext())
        {
            case 0: //none
                // The null carries no data but must still be read, so the decoder moves past this
                // choice before the empty address is built.
                decoder.nil();
                result = new BACnetHostAddress();
                break;

            case 1: //hostIpAddress
                result = new BACnetHostAddress(decoder.decode(OctetStringPropertyType.instance));
                break;

            case 2: //hostName
                result = new BACnetHostAddress(decoder.decode(StringPropertyType.instance));
                break;

            default:
                // Any tag other than 0, 1 or 2 lands here, for example 3. The tag number is
                // included in both the outer message and the wrapped message.
                throw new EncodeDecodeException("Unexpected context: "+decoder.getChoiceContext(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unexpected context:"+decoder.getChoiceContext()));
        }

        return result;
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetHostAddress value) throws CommException, EncodeDecodeException
    {
        switch(value.getChoice())
        {
            case none:
                encoder.forContext(0).nil();
                break;

            case hostIpAddress:
                encoder.forContext(1).octetString(value.getHostIpAddress());
                break;

            case hostName:
                encoder.forContext(2).string(value.getHostName());
                break;

            default:
                throw new EncodeDecodeException("Unhandled choice "+value.getChoice(),
                        new BACnetException(ErrorClasses.property, ErrorCodes.invalidDataType,
                                "Unhandled choice " +value.getChoice()));
        }
    }
}
