package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.trendframework.ProtocolBufferAggregationCodec;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import org.jetbrains.annotations.NotNull;

/**
 * A factory for a {@link AggregationBufferCodec} using a byte array of a pack buffer or base time for a new pack buffer
 * to identify the type of {@link AggregationBufferCodec} to return
 */
@SuppressWarnings("WeakerAccess")
public class AggregationCodecFactoryImpl implements AggregationCodecFactory {
    private static final CJTrace trace = new CJTrace(AggregationCodecFactoryImpl.class);
    /**
     * Passed to every created codec along with limitByBytes, which defaults to true.
     */
    private final Integer aggregationBufferSize;
    private final Short defaultCodecId;
    private final Boolean limitByBytes;

    public AggregationCodecFactoryImpl(Integer aggregationBufferSize, Short defaultCodecId) {
        this(aggregationBufferSize, defaultCodecId, true);
    }

    public AggregationCodecFactoryImpl(Integer aggregationBufferSize, Short defaultCodecId, Boolean limitByBytes) {
        this.aggregationBufferSize = aggregationBufferSize;
        this.defaultCodecId = defaultCodecId;
        this.limitByBytes = limitByBytes;
    }

    /**
     * Get a new codec instance based on the packed byte array.
     *
     * @param samplesAggregation byte array of the aggregation buffer, including its header
     * @param baseTime           time of the first sample in the byte array
     * @param lastSequenceNumber sequence number of the last sample in the byte array
     * @return the codec for the packed byte array
     * @throws AggregationInvalidHeaderMarkerException the first byte is not the start of buffer marker (-65)
     * @throws AggregationUnsupportedCodecIdException  the codec id is not a value supported
     * @throws AggregationUndecodableByteBodyException the byte array body could not be decoded, the byte array may be corrupted.
     */
    public AggregationBufferCodec createAggregationCodec(@NotNull byte[] samplesAggregation, Long baseTime, int lastSequenceNumber) throws AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, AggregationUndecodableByteBodyException {
        // The header is read from the first nine bytes; a shorter array is padded with zeros,
        // which then fail the marker check.
        AggregationPacket aggregationContainer = new AggregationPacketImpl(samplesAggregation);
        // The marker is checked before the codec id, so any array without it throws the
        // header-marker exception no matter what follows.
        if (aggregationContainer.getStartOfBuffer() == AggregationHeaderImpl.START_OF_BUFFER) {
            short codecId = aggregationContainer.getCodecId();
            // codec id 1 is the protocol buffer codec
            if (codecId == 1) {
                if (trace.general)
                    trace.info("Creating ProtocolBufferAggregationCodec");
                try {
                    // Only the body after the nine-byte header reaches the codec.
                    return new ProtocolBufferAggregationCodec(aggregationContainer.getAggregationBodyBytes(), aggregationBufferSize, limitByBytes, baseTime, lastSequenceNumber);
                } catch (CJException e) {
                    String msg = "Un-decodeable trend sample buffer encountered";
                    trace.error(msg);
                    throw new AggregationUndecodableByteBodyException(msg, e);
                }
            }
            // Reached for every codec id other than 1.
            String msg = "Invalid or unrecognized trend sample buffer codec ID encountered";
            trace.error(msg);
            throw new AggregationUnsupportedCodecIdException(msg);
        } else {
            String msg = "Trend sample aggregation byte array does not have the expected start of buffer marker";
            trace.error(msg);
            throw new AggregationInvalidHeaderMarkerException(msg);
        }
    }

    /**
     * Get a new codec instance based on the packed byte array of an {@link AggregationBean}.
     *
     * @param aggregationBean for the aggregation buffer to be created. This includes the byte buffer as well as related parameters
     * @return the codec for the packed byte array
     * @throws AggregationInvalidHeaderMarkerException the first byte is not the start of buffer marker (-65)
     * @throws AggregationUnsupportedCodecIdException  the codec id is not a value supported
     * @throws AggregationUndecodableByteBodyException the byte array body could not be decoded, the byte array may be corrupted.
     */
    public AggregationBufferCodec createAggregationCodec(AggregationBean aggregationBean) throws AggregationInvalidHeaderMarkerException, AggregationUnsupportedCodecIdException, AggregationUndecodableByteBodyException {
        // The full packet is passed back, so the header is parsed a second time by the called
        // method.
        AggregationPacket aggregationPacket = new AggregationPacketImpl(aggregationBean.getSamplesAggregation());
        // The bean's start time is used as the codec's base time.
        return createAggregationCodec(aggregationPacket.getAggregationPacket(), aggregationBean.getStartTimeGmt(), aggregationBean.getLastSequenceNumber());
    }


    /**
     * Create a new {@link AggregationBufferCodec} for the default codec id, with a base time of 0
     *
     * @return the new codec
     */
    public AggregationBufferCodec createAggregationCodec() {
        // An unsupported default codec id does not throw here; it falls back to a protocol buffer
        // codec.
        try {
            return this.createAggregationCodec(defaultCodecId, 0L);
        } catch (CJException e) {
            return new ProtocolBufferAggregationCodec(aggregationBufferSize, 0L);
        }
    }

    /**
     * Create a new {@link AggregationBufferCodec} for the default codec id
     *
     * @param baseTime the timestamp in ms of the first sample in the new buffer
     * @return the new codec
     */
    public AggregationBufferCodec createAggregationCodec(@NotNull long baseTime) {
        try {
            return this.createAggregationCodec(defaultCodecId, baseTime);
        } catch (CJException e) {
            return new ProtocolBufferAggregationCodec(aggregationBufferSize, baseTime);
        }
    }

    /**
     * Create a new, empty {@link AggregationBufferCodec} for the given codec id
     *
     * @param codecId  id of the codec to create
     * @param baseTime the timestamp in ms of the first sample in the new buffer
     * @return a new instance of the codec
     * @throws AggregationUnsupportedCodecIdException error when sample buffer codec id is not supported
     */
    private AggregationBufferCodec createAggregationCodec(short codecId, long baseTime) throws AggregationUnsupportedCodecIdException {
        // The new codec starts with -1, 0 and 0 for its leading arguments plus the configured
        // size, byte limit and base time.
        if (codecId == 1) {
            if (trace.general)
                trace.info("Creating ProtocolBufferAggregationCodec");
            return new ProtocolBufferAggregationCodec(-1, 0
                    , 0, aggregationBufferSize, limitByBytes, baseTime);
        } else {
            String msg = "Invalid or unrecognized trend sample buffer codec ID encountered";
            trace.error(msg);
            throw new AggregationUnsupportedCodecIdException(msg);
        }
    }


    /**
     * Get the default codec ID used when creating a new codec.
     *
     * @return codec ID
     */
    public short getDefaultAggregationCodedId() {
        // Unboxed, so a factory built with a null default codec id throws NullPointerException
        // here.
        return defaultCodecId;
    }
}
