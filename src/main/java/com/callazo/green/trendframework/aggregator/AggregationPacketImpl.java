/*
 * Pairs a 9-byte AggregationHeader with a body buffer, and reassembles the two into one packet
 * array. The pair comes either from splitting an encoded byte array or from the bytes a codec
 * produces. Header getters delegate to the header object, while sizes come from the actual array
 * capacities.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class AggregationPacketImpl implements AggregationPacket {
    private final ByteBuffer aggregationBody;
    private final AggregationHeader aggregationHeader;

    public AggregationPacketImpl(@NotNull byte[] aggregationByteArray) {
        this.aggregationHeader = new AggregationHeaderImpl(aggregationByteArray);
        // The body is everything after the header; an input shorter than nine bytes makes
        // copyOfRange throw IllegalArgumentException.
        this.aggregationBody = ByteBuffer.wrap(Arrays.copyOfRange(aggregationByteArray, AggregationHeaderImpl.HEADER_SIZE_BYTES, aggregationByteArray.length));
    }


    public AggregationPacketImpl(@NotNull AggregationBufferCodec aggregationDataBuffer) {
        byte[] codecByteArray = aggregationDataBuffer.createByteArray();
        // A fresh header records the codec's own byte length, so its total length matches this
        // body.
        this.aggregationHeader = new AggregationHeaderImpl(aggregationDataBuffer.getCodecId(), codecByteArray.length);
        this.aggregationBody = ByteBuffer.wrap(codecByteArray);
    }

    public AggregationPacketImpl(@NotNull AggregationHeader aggregationHeader, @NotNull AggregationBufferCodec aggregationDataBuffer) {
        //noinspection ConstantConditions
        this.aggregationHeader = aggregationHeader;
        // The supplied header is used as is, and its recorded length is not checked against this
        // body.
        this.aggregationBody = ByteBuffer.wrap(aggregationDataBuffer.createByteArray());
    }

    public byte getStartOfBuffer() {
        return aggregationHeader.getStartOfBuffer();
    }

    public short getVersion() {
        return aggregationHeader.getVersion();
    }

    public int getBufferWithHeaderLength() {
        return aggregationHeader.getBufferWithHeaderLength();
    }

    public short getCodecId() {
        return aggregationHeader.getCodecId();
    }


    public byte[] getAggregationHeaderBytes() {
        return aggregationHeader.getAggregationHeaderBytes();
    }

    public int getSize() {
        // Uses the real capacities, not the header's stored length; for example, 120 body bytes
        // plus 9 header bytes gives 129.
        return this.aggregationBody.capacity() + aggregationHeader.getSize();
    }

    @Override
    public byte[] getAggregationBodyBytes() {
        return aggregationBody.array();
    }

    public byte[] getAggregationPacket() {
        // Copies the header and then the body into a new array, so the result shares no storage
        // with this object.
        byte[] aggregationPacket = new byte[getSize()];
        System.arraycopy(aggregationHeader.getAggregationHeaderBytes(), 0, aggregationPacket, 0, aggregationHeader.getSize());
        System.arraycopy(aggregationBody.array(), 0, aggregationPacket, aggregationHeader.getSize(), aggregationBody.capacity());
        return aggregationPacket;
    }
}
