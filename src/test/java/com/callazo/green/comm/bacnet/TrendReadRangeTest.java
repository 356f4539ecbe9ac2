package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.objects.TrendObject;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 9: stack A reads part of the log buffer of a trend log served by stack B with ReadRange by
 * position; B answers with the asked number of records, the first of them the first one logged.
 */
class TrendReadRangeTest
{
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

            ASNBuffer result = (ASNBuffer) client.readRangeByPosition(pair.deviceB, trend.getObjid(), PROPID_LOG_BUFFER, -1, 1, 4);
            boolean[] flags = result.decodeBitStringAsBoolArray(3);
            assertTrue(flags[0]);   // first item
            assertEquals(4, result.decodeUnsigned(4));
        }
    }
}
