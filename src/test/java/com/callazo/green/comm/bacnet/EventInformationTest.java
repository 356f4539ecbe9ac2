/*
 * A's client reads B's event information twice, the second time continuing after the object of the
 * first answer. It then sends an AcknowledgeAlarm, which B rejects.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.common.CJTimeStamp;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 10: stack A pages through the event information of stack B's simulated device (one entry
 * per answer, "more follows" until A asks from the last object), and acknowledges an alarm, which
 * B does not serve and rejects.
 */
class EventInformationTest
{
    /**
     * Enters the list of event summaries (context 0) and reads the object id of its first entry.
     * The buffer is left just after that id.
     */
    private static int firstObject(ASNBuffer answer) throws Exception
    {
        answer.decodeOpen(0);
        return answer.decodeObjectId(0);
    }

    @Test
    void eventInformationIsPagedAndAcknowledgeIsRejected() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(56))
        {
            BACnetClientHelper client = pair.clientA();

            // With -1 as the last object, the answer starts at the first entry, object (0, 0).
            ASNBuffer first = (ASNBuffer) client.getEventInformation(pair.deviceB, -1);
            int objid = firstObject(first);
            assertEquals(BACnet.makeObjid(0, 0), objid);
            // Skips the remaining six context fields of the single entry so that the list can be
            // closed and the more-follows flag read.
            first.skipContext(1);
            first.skipContext(2);
            first.skipContext(3);
            first.skipContext(4);
            first.skipContext(5);
            first.skipContext(6);
            first.decodeClose(0);
            // More follows is true because B put only one of its entries in this answer.
            assertTrue(first.decodeBoolean(1));

            // Passing the last object received asks for the entries after it.
            ASNBuffer next = (ASNBuffer) client.getEventInformation(pair.deviceB, objid);
            assertEquals(BACnet.makeObjid(0, 1), firstObject(next));

            BACnetRejectException reject = assertThrows(BACnetRejectException.class, () -> client.acknowledgeAlarm(
                    pair.deviceB, objid, 1, 2, new CJTimeStamp(), "operator", new CJTimeStamp(), (byte) 0));
            // B has no handler for this service, so the reject reason is unrecognized service.
            assertEquals(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue(), reject.getReason());
        }
    }
}
