package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.common.CJTimeStamp;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 11: stack A sends TimeSynchronization and UTCTimeSynchronization to stack B. B's stack
 * serves neither, so the test gives B a handler that takes the date and time out of each
 * request, and they must be the ones A sent.
 */
class TimeSynchronizationTest
{
    @Test
    void localAndUtcTimeArriveAtTheOtherStack() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(112))
        {
            BlockingQueue<CJTimeStamp> received = new LinkedBlockingQueue<>();
            // Both services feed one queue, so each poll below must see the request sent just
            // before it. Tag -1 reads the date and time as application-tagged values.
            for (BACnetServicesSupported service : new BACnetServicesSupported[]{
                    BACnetServicesSupported.TIME_SYNCHRONIZATION, BACnetServicesSupported.UTC_TIME_SYNCHRONIZATION})
                pair.b.getServer().registerUnconfirmedServiceHandler(service, (server, packet) -> received.add(packet.getAsnBuffer().decodeDateTime(-1)));
            BACnetClientHelper client = pair.clientA();
            CJTimeStamp local = new CJTimeStamp(new Date(1_700_000_000_000L));
            // This is one hour (3 600 000 ms) after the local time, so a UTC request carrying the
            // local value would not match.
            CJTimeStamp utc = new CJTimeStamp(new Date(1_700_003_600_000L));

            client.sendTimeSynchronization(pair.deviceB, local);
            // poll gives null after three seconds, so a lost request fails the assertion instead
            // of blocking the test.
            assertEquals(local, received.poll(3, TimeUnit.SECONDS));
            client.sendUTCTimeSynchronization(pair.deviceB, utc);
            assertEquals(utc, received.poll(3, TimeUnit.SECONDS));
        }
    }
}
