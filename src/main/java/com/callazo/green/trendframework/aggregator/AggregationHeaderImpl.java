/*
 * Parses or builds the fixed 9-byte header placed in front of an aggregation buffer. The header
 * holds a start marker byte, a two-byte version, a four-byte total length that includes the
 * header, and a two-byte codec id, all big-endian as ByteBuffer defaults. The fields and the
 * backing array are filled once in the constructors.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Restores or creates the header of an aggregation buffer
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class AggregationHeaderImpl implements AggregationHeader {
    // Header parameters
    private byte startOfBuffer;
    private short version;
    private int bufferWithHeaderLength;
    private short codecId;
    private ByteBuffer aggregationHeader;
    public static byte START_OF_BUFFER = (byte) 0xBF;
    public static short HEADER_SIZE_BYTES = (short) 9;

    public AggregationHeaderImpl(@NotNull byte[] aggregationByteArray) {
        // Copying only the first nine bytes isolates the header; copyOfRange zero-pads a shorter
        // input rather than rejecting it, so such input reads back as marker 0.
        this.aggregationHeader = ByteBuffer.wrap(Arrays.copyOfRange(aggregationByteArray, 0, HEADER_SIZE_BYTES));
        this.startOfBuffer = aggregationHeader.get();
        this.version = aggregationHeader.getShort();
        this.bufferWithHeaderLength = aggregationHeader.getInt();
        this.codecId = aggregationHeader.getShort();
    }

    public AggregationHeaderImpl(@NotNull AggregationBufferCodec aggregationDataBuffer) {
        this(aggregationDataBuffer, aggregationDataBuffer.getCodecId());

    }

    public AggregationHeaderImpl(@NotNull AggregationBufferCodec aggregationDataBuffer, short codecId) {
        this(codecId, aggregationDataBuffer.getEncodedSize());
    }

    public AggregationHeaderImpl(short codecId, int aggregationCodecBufferSize) {
        this.aggregationHeader = ByteBuffer.allocate(HEADER_SIZE_BYTES);
        this.startOfBuffer = START_OF_BUFFER;
        this.version = 1;
        // The recorded length counts both header and body; for example, 9 + 120 = 129 bytes.
        this.bufferWithHeaderLength = aggregationHeader.capacity() + aggregationCodecBufferSize;
        this.codecId = codecId;
        aggregationHeader.put(startOfBuffer);
        aggregationHeader.putShort(version);
        aggregationHeader.putInt(bufferWithHeaderLength);
        aggregationHeader.putShort(codecId);
    }


    public byte getStartOfBuffer() {
        return startOfBuffer;
    }

    public short getVersion() {
        return version;
    }

    public int getBufferWithHeaderLength() {
        return bufferWithHeaderLength;
    }

    public short getCodecId() {
        return codecId;
    }

    public byte[] getAggregationHeaderBytes() {
        // Returns the backing array itself, with all nine bytes regardless of the buffer's
        // position.
        return aggregationHeader.array();
    }

    public int getSize() {
        return aggregationHeader.capacity();
    }
}
