/*
 * Packs trend records into an aggregation codec, wraps the codec as a packet with a header, and
 * decodes the packet back through the factory to compare. Records come from samples(), so every
 * test works on the same predictable sequence. The tests also cover a buffer too small for all
 * samples, a buffer built as raw, and bytes whose header marker is not recognized.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactoryImpl;
import com.callazo.green.trendframework.aggregator.AggregationInvalidHeaderMarkerException;
import com.callazo.green.trendframework.aggregator.AggregationPacketImpl;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Trend samples are packed into an aggregation buffer (header + encoded body) and read back. */
class TrendSampleBufferTest
{
    private static final long BASE = 1_767_225_600_000L;   // 2026-01-01 00:00 GMT

    private static List<CoreTrendRecord> samples(int n)
    {
        List<CoreTrendRecord> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            CoreTrendRecord r = new CoreTrendRecord();
            // Samples are one minute apart plus 0, 7 or 14 ms chosen by i % 3; for example, i = 4
            // gives BASE + 240000 + 7, so millisecond offsets must survive the round trip.
            r.setTimestamp(new Date(BASE + i * 60_000L + (i % 3) * 7));   // irregular, like change-of-value
            // Sequence numbers run 100, 101 and so on, so ten samples end at 109, the number
            // passed when decoding below.
            r.setSequenceNumber(100 + i);
            r.setValueAsReal(20.5f + i * 0.25f);
            // Only the third sample has a nonzero status flag.
            r.setStatusFlags(i == 2 ? 1 : 0);
            list.add(r);
        }
        return list;
    }

    @Test
    void samplesPackAndReadBack() throws Exception
    {
        AggregationCodecFactoryImpl factory = new AggregationCodecFactoryImpl(4096, ProtocolBufferAggregationCodec.CODEC_ID);
        AggregationBufferCodec codec = factory.createAggregationCodec(BASE);
        List<CoreTrendRecord> in = samples(10);
        // An empty list back means every sample fit.
        assertTrue(codec.addSamples(in).isEmpty());
        assertEquals(10, codec.getSampleCount());

        byte[] packet = new AggregationPacketImpl(codec).getAggregationPacket();
        AggregationBufferCodec read = factory.createAggregationCodec(packet, BASE, 109);
        List<CoreTrendRecord> out = read.getTrendRecords();
        // Each decoded record is compared with its original through CoreTrendRecord equality.
        assertEquals(in, out);
        assertEquals(in.get(0).getTimestamp().getTime(), read.getFirstSampleTime());
        assertEquals(in.get(9).getTimestamp().getTime(), read.getLastSampleTime());
    }

    @Test
    void fullBufferReturnsTheSamplesNotAdded() throws Exception
    {
        AggregationBufferCodec codec = new AggregationCodecFactoryImpl(60, ProtocolBufferAggregationCodec.CODEC_ID).createAggregationCodec(BASE);
        List<CoreTrendRecord> in = samples(40);
        // The returned rest is a tail of the input, as the sublist comparison below checks.
        List<CoreTrendRecord> rest = codec.addSamples(in);
        assertFalse(rest.isEmpty());
        assertEquals(in.subList(in.size() - rest.size(), in.size()), rest);
        // The first factory argument bounds the encoded size, here 60.
        assertTrue(codec.getEncodedSize() <= 60);
    }

    @Test
    void rawBufferReadBackIsRaw() throws Exception
    {
        AggregationBufferCodec codec = new ProtocolBufferAggregationCodec(-1, 100, -1, 4096, BASE);
        assertTrue(codec.addSamples(samples(3)).isEmpty());
        byte[] packet = new AggregationPacketImpl(codec).getAggregationPacket();
        AggregationBufferCodec read = new AggregationCodecFactoryImpl(4096, ProtocolBufferAggregationCodec.CODEC_ID).createAggregationCodec(packet, BASE, 102);
        // The type travels in the packet, so the codec the factory builds from it reads back as
        // raw.
        assertEquals(AggregationBufferCodec.AggregationType.RAW, read.getAggregationType());
    }

    @Test
    void foreignBytesAreRefused()
    {
        assertThrows(AggregationInvalidHeaderMarkerException.class,
                () -> new AggregationCodecFactoryImpl(4096, (short)1).createAggregationCodec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, BASE, 0));
    }
}
