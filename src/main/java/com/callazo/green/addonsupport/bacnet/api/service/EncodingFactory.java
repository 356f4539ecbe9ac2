/*
 * Static constructors that hide DecodingContext and EncodingContext behind the ServiceDecoder,
 * ServiceEncoder, RawDecoder and RawEncoder interfaces, wrapping byte arrays in an ASNBuffer where
 * needed.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class EncodingFactory {

    public static ServiceDecoder createServiceDecoder(byte[] data) {
        ASNBuffer buffer = new ASNBuffer(data);
        return new DecodingContext(buffer);
    }

    public static ServiceEncoder createServiceEncoder() {
        return new EncodingContext();
    }

    public static ServiceEncoder createServiceEncoder(byte[] data) {
        return new EncodingContext(new ASNBuffer(data));
    }

    /**
     * The context is given data with a fixed start of 0, and tail is passed as its third argument.
     */
    public static RawEncoder createRawEncoder(byte[] data, int tail){
        return new EncodingContext(data, 0, tail);
    }

    /**
     * Uses head as the start and always data.length as the end, so the decoder covers the rest of
     * the array; the one-argument overload below is the case where head is 0.
     */
    public static RawDecoder createRawDecoder(byte[] data, int head) {
        return new DecodingContext(data, head, data.length);
    }

    public static RawDecoder createRawDecoder(byte[] data) {
        return new DecodingContext(data, 0, data.length);
    }
}
