/*
 * Decodes trend samples from two controller encodings into CoreTrendRecord objects and checks the
 * results. One test encodes a BACnet log-multiple record into an ASNBuffer and decodes it. The
 * other hands a block of version 2 sample bytes to Cpt36TrendHelper and expands it into one record
 * per sample.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJTimeStamp;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Trend samples as a controller sends them, decoded into trend records. */
class TrendRecordDecodeTest
{
    private static final long T0 = 1_767_225_600_000L;   // 2026-01-01 00:00 GMT

    @Test
    void logMultipleRecordKeepsATimeChange() throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(20);
        // Tag 0 carries the record's timestamp, and the value sits inside opening and closing tag
        // 1, in the order the decoder reads them.
        buffer.encodeDateTime(0, new CJTimeStamp(new Date(T0)));
        buffer.encodeOpen(1);
        buffer.encodeReal(2, 3600.0f);   // the clock was moved one hour forward
        buffer.encodeClose(1);

        CoreTrendRecord record = BACnetDecodeLogMultipleRecord.decode(buffer);

        assertEquals(CoreTrendRecord.DATUM_TYPE_TIME_CHANGE, record.getValueType());
        assertEquals(3600.0f, record.getValueAsTimeChange());
    }

    @Test
    void cpt36Version2SamplesDecodeFromTheirOwnBytes() throws Exception
    {
        // version 2 samples: type byte, 5 byte time delta, 8 value bytes
        ByteBuffer data = ByteBuffer.allocate(28);
        // Each sample is 14 bytes, so two samples fill the 28-byte buffer: type byte 2, a zero
        // byte and a four-byte delta make the 5-byte time delta, then the float and four zero
        // bytes make the 8 value bytes.
        data.put((byte) 2).put((byte) 0).putInt(0).putFloat(21.5f).putInt(0);
        data.put((byte) 2).put((byte) 0).putInt(60_000).putFloat(22.0f).putInt(0);
        Cpt36TrendHelper.CptResponse group = new Cpt36TrendHelper.CptResponse();
        group.responseVersion = 2;
        // The sequence number counts up from here by one per sample, so the second record carries
        // 101.
        group.sequenceNumber = 100;
        group.samples = 2;
        // With deltas of 0 and 60000, the two records come out stamped T0 and T0 + 60000.
        group.accTime = T0;
        group.trendData = data.array();

        List<CoreTrendRecord> records = new Cpt36TrendHelper("device,1", "trend_log,1", 100, 0)
                .expandCptResponses(Collections.singletonList(group));

        assertEquals(2, records.size());
        assertEquals(21.5f, records.get(0).getValueAsReal());
        assertEquals(new Date(T0), records.get(0).getTimestamp());
        assertEquals(22.0f, records.get(1).getValueAsReal());
        assertEquals(new Date(T0 + 60_000), records.get(1).getTimestamp());
        assertEquals(101, records.get(1).getSequenceNumber());
    }
}
