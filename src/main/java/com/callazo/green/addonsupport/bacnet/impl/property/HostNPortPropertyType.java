/*
 * Encodes and decodes a host and port pair as a constructed value. Context tag 0 holds the host
 * address, which is itself a tagged choice handled by HostAddressPropertyType, and context tag 1
 * holds the port as an unsigned value.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostNPort;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.commbase.api.CommException;

public class HostNPortPropertyType extends ComplexPropertyType<BACnetHostNPort>
{
    public static final HostNPortPropertyType instance = new HostNPortPropertyType();

    private HostNPortPropertyType()
    {
    }

    @Override
    public BACnetHostNPort decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        // The host is read before the port, and encodeComplex writes them in the same order.
        // Changing one side means changing the other.
        BACnetHostAddress host = decoder.forContext(0).decode(HostAddressPropertyType.instance);
        BACnetUnsigned port = decoder.forContext(1).unsigned();
        return new BACnetHostNPort(host, port);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetHostNPort value) throws CommException, EncodeDecodeException
    {
        encoder.forContext(0).encode(HostAddressPropertyType.instance, value.getHostAddress());
        encoder.forContext(1).unsigned(value.getHostPort());
    }
}
