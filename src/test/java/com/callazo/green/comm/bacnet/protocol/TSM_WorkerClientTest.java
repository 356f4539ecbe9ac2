/*
 * Sets the client worker's sequence and retry fields directly and calls single steps of its
 * segmented-transfer logic. It checks the action chosen for an incoming segment, and the outcome
 * when the retries are used up.
 */
package com.callazo.green.comm.bacnet.protocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The client transaction state machine on segmented transfers. */
class TSM_WorkerClientTest
{
    private static BACnetPacket segment(int sequenceNumber)
    {
        BACnetPacket p = new BACnetPacket();
        // The segment is described by its received* fields alone, with no encoded APCI behind
        // them.
        p.receivedPduType = 48;
        p.receivedSEG = true;
        p.receivedMOR = true;
        p.receivedSequenceNo = (byte) sequenceNumber;
        return p;
    }

    @Test
    void segmentsOfAComplexAckFollowOnAcrossTheSequenceNumberWrap()
    {
        TSM_WorkerClient worker = new TSM_WorkerClient();
        worker.setActualWindowSize(4);
        // Sequence numbers are 8-bit, so after 255 comes 0, and segment 0 directly follows the
        // last one received.
        worker.InitialSequenceNum = 254;
        worker.LastSequenceNum = 255;
        assertEquals(TSM_WorkerClient.ClientSegmentedConfActions.NewSegmentReceived,
                worker.determineClientSegmentedConfAction(segment(0)));

        // The window that began at 254 ends at 2.
        worker.LastSequenceNum = 1;
        // Segment 2 follows 1 and closes the group.
        assertEquals(TSM_WorkerClient.ClientSegmentedConfActions.LastSegmentOfGroupReceived,
                worker.determineClientSegmentedConfAction(segment(2)));
    }

    @Test
    void retriesOfASegmentedRequestThatRunOutEndTheTransaction()
    {
        TSM_WorkerClient worker = new TSM_WorkerClient();
        worker.obs_state.setValue(TSM_Worker.WorkerStates.SEGMENTED_REQUEST_RETRY);
        // A RetryCount equal to Nretry leaves no retry; the call is expected to abort and return
        // the worker to IDLE.
        worker.RetryCount = worker.Nretry;
        worker.Tseg = 0;
        // null is passed as the packet; this branch is expected to end the transaction without
        // reading it.
        assertThrows(BACnetAbortException.class, () -> worker.processSegmentedRequestRetry(null));
        assertEquals(TSM_Worker.WorkerStates.IDLE, worker.obs_state.getValue());
    }
}
