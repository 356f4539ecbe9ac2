/*
 * Gathers the leading bytes of several decoders' buffers in the order they are appended, then
 * joins them into one new decoder over the combined bytes.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DecoderBuilder {

    private final List<byte[]> byteList = new ArrayList<>();

    /**
     * The decoder must be a DecodingContext or the cast fails; only the first size bytes are
     * copied, so a size larger than the buffer's data length makes arraycopy throw.
     */
    public void append(ServiceDecoder decoder, int size) {
        byte[] bytes = ((DecodingContext)decoder).getBuffer().getData();
        byte[] finalBytes = new byte[size];
        System.arraycopy(bytes, 0, finalBytes, 0, finalBytes.length);
        byteList.add(finalBytes);
    }

    public ServiceDecoder build() {
        return new DecodingContext(new ASNBuffer(concatenateBytes()));
    }

    private byte[] concatenateBytes() {
        int totalSize = byteList.stream().mapToInt(b -> b.length).sum();

        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        for (byte[] bytes : byteList) {
            buffer.put(bytes);
        }

        // Clearing after the copy lets the same builder start a new sequence; appends of 3 and 5
        // bytes give one 8-byte array, in append order.
        byteList.clear();
        return buffer.array();
    }

}
