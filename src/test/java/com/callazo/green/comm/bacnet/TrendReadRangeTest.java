package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.TrendObject;
import com.callazo.green.common.CJTimeStamp;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 9: stack A reads part of the log buffer of a trend log served by stack B with ReadRange by
 * position or time range; B answers with the asked records, position 1 the first one logged.
 */
class TrendReadRangeTest
{
    /**
     * This is the log-buffer property identifier, the property that ReadRange reads here.
     */
    private static final int PROPID_LOG_BUFFER = 131;

    @Test
    void readRangeByPositionReturnsTheAskedRecords() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(40))
        {
            TrendObject trend = new TrendObject(1);
            trend.setBufferSize(10);
            trend.setInterval(60);
            trend.loadProperties(new Properties());
            pair.b.getDevice().addLocalObject(trend);
            BACnetClientHelper client = pair.clientA();

            // Position 1 is the oldest record, so a count of 4 asks for the first four of the ten.
            ASNBuffer result = (ASNBuffer) client.readRangeByPosition(pair.deviceB, trend.getObjid(), PROPID_LOG_BUFFER, -1, 1, 4);
            // The answer begins with the result flags under context tag 3 (bit 0 first item, bit 1
            // last item), then the item count under context tag 4.
            boolean[] flags = result.decodeBitStringAsBoolArray(3);
            assertTrue(flags[0]);   // first item
            assertEquals(4, result.decodeUnsigned(4));
        }
    }

    /** A trend log of B whose records lie a minute apart, the last one logged now; their values count up from 0. */
    private static TrendObject trend(LoopbackPair pair, int instance, int size)
    {
        TrendObject trend = new TrendObject(instance);
        trend.setBufferSize(size);
        trend.setInterval(60);
        trend.loadProperties(new Properties());
        pair.b.getDevice().addLocalObject(trend);
        return trend;
    }

    /** The values of the records of a ReadRange answer, read past its flags and item count. */
    private static List<Float> records(Object answer) throws Exception
    {
        ASNBuffer result = (ASNBuffer) answer;
        // The flags and count are skipped. The records then sit inside opening tag 5.
        result.decodeBitStringAsBoolArray(3);
        int count = result.decodeUnsigned(4);
        result.decodeOpen(5);
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            // Each record is a timestamp under context tag 0, then a datum inside opening tag 1
            // whose real value is under context tag 2.
            result.decodeDateTime(0);
            result.decodeOpen(1);
            values.add(result.decodeReal(2));
            result.decodeClose(1);
        }
        return values;
    }

    @Test
    void readRangeByPositionCountsFromOneAndBackwardsForANegativeCount() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(40))
        {
            int trend = trend(pair, 1, 10).getObjid();
            BACnetClientHelper client = pair.clientA();

            // Positions 1 and 2 are the two oldest records, with values 0 and 1.
            assertEquals(List.of(0f, 1f), records(client.readRangeByPosition(pair.deviceB, trend, PROPID_LOG_BUFFER, -1, 1, 2)));
            // A count of -3 reads backwards from position 10 and takes positions 8, 9 and 10.
            // Value k sits at position k + 1, and the records still come oldest first.
            assertEquals(List.of(7f, 8f, 9f), records(client.readRangeByPosition(pair.deviceB, trend, PROPID_LOG_BUFFER, -1, 10, -3)));
            // a buffer of five holds five records
            int small = trend(pair, 2, 5).getObjid();
            // With no range, all records are read, so a buffer of five shows it keeps exactly its
            // size.
            assertEquals(5, records(client.readRange(pair.deviceB, small, PROPID_LOG_BUFFER, -1)).size());
        }
    }

    @Test
    void readRangeByTimeRangeReturnsTheRecordsUpToItsEnd() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(40))
        {
            int trend = trend(pair, 1, 10).getObjid();
            BACnetClientHelper client = pair.clientA();
            long now = System.currentTimeMillis();
            // Records lie at now, now - 60 s, down to now - 540 s, with value k at now - (9 - k) *
            // 60 s. An end of now - 270 s falls after value 4 (now - 300 s) and before value 5
            // (now - 240 s).
            CJTimeStamp end = new CJTimeStamp(new Date(now - 270_000));

            // the third to fifth records: the last record is not among them
            ASNBuffer middle = (ASNBuffer) client.readRangeTimeRange(pair.deviceB, trend, PROPID_LOG_BUFFER, -1,
                    new CJTimeStamp(new Date(now - 450_000)), end);
            // The newest record lies after the end, so the last-item flag stays clear. The start
            // at now - 450 s first takes value 2 (now - 420 s).
            assertFalse(middle.decodeBitStringAsBoolArray(3)[1]);   // last item
            assertEquals(3, middle.decodeUnsigned(4));
            // a wildcard start reads from the first record
            assertEquals(List.of(0f, 1f, 2f, 3f, 4f), records(client.readRangeTimeRange(pair.deviceB, trend, PROPID_LOG_BUFFER, -1,
                    new CJTimeStamp(), end)));
        }
    }
}
