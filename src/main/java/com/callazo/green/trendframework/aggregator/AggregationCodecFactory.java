/*
 * Creates AggregationBufferCodec instances, either from an existing encoded buffer given as raw
 * bytes or inside an AggregationBean, or empty for a new buffer starting at a base time. It also
 * reports the codec id used for new codecs.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import org.jetbrains.annotations.NotNull;

public interface AggregationCodecFactory {
    AggregationBufferCodec createAggregationCodec(@NotNull byte[] buffer, Long baseTime, int lastSequenceNumber) throws AggregationUnsupportedCodecIdException, AggregationInvalidHeaderMarkerException, AggregationUndecodableByteBodyException;

    AggregationBufferCodec createAggregationCodec(@NotNull AggregationBean aggregationBean) throws AggregationInvalidHeaderMarkerException, AggregationUnsupportedCodecIdException, AggregationUndecodableByteBodyException;

    AggregationBufferCodec createAggregationCodec();

    AggregationBufferCodec createAggregationCodec(@NotNull long baseTime);

    short getDefaultAggregationCodedId();
}
