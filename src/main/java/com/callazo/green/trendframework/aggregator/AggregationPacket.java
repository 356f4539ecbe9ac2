/*
 * Header view extended with the body bytes and the full header-plus-body packet.
 */
package com.callazo.green.trendframework.aggregator;

public interface AggregationPacket extends AggregationHeader {
    byte[] getAggregationBodyBytes();

    byte[] getAggregationPacket();

}
