/*
 * Read-only view of an aggregation buffer's header fields and of their serialized bytes.
 */
package com.callazo.green.trendframework.aggregator;

public interface AggregationHeader {
    byte getStartOfBuffer();

    short getVersion();

    int getBufferWithHeaderLength();

    short getCodecId();

    byte[] getAggregationHeaderBytes();

    int getSize();
}
