/*
 * Round-trips packets through the APCI. received() clones an outgoing packet, has the clone build
 * its APCI header, and parses the resulting bytes as a new incoming packet, so each test compares
 * the received* fields with what it set. One test covers a segment of a confirmed request; the
 * other covers a segment acknowledgement and an abort, and how the server bit decides whether a
 * packet counts as an incoming request.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The APCI (ASHRAE 135 clause 20.1) built for outgoing packets and read from incoming ones,
 * which the transaction state machines dispatch on.
 */
class BACnetPacketTest
{
    private static BACnetPacket received(BACnetPacket sent) throws CommException
    {
        // The APCI is built on the clone, not on the packet passed in, so a caller can send pieces
        // of the same request through more than once.
        BACnetPacket copy = (BACnetPacket) sent.clone();
        copy.constructAPCI();
        byte[] wire = copy.getData();
        // The wire bytes become a fresh packet, so the parsed fields can only come from what the
        // APCI encoded.
        BACnetPacket in = new BACnetPacket(wire, wire.length);
        in.parseIncomingAPCI();
        return in;
    }

    @Test
    void segmentOfAConfirmedRequestCarriesItsApci() throws CommException
    {
        BACnetPacket p = new BACnetPacket();
        p.setPDUType((byte) 0);
        p.setInvokeID((byte) 0x9C);
        p.setServiceChoice(12);
        p.setMaxAPDU(1476);                 // octets: code 5
        p.setMaxSegs((byte) 3);
        p.setSegSupported((byte) 0);        // segmented both: SA set
        for (int i = 0; i < 10; i++) p.encodeUnsigned(-1, 200 + i);   // 20 octets

        // Segment 1 is the second piece, octets 8 to 15 of the 20. Segment 2 then holds the last 4
        // octets, which is why its MOR flag is clear in the last assertion.
        BACnetPacket second = p.getSegment(1, 4, 14);   // 8 octets per segment
        BACnetPacket in = received(second);

        assertEquals(0, in.receivedPduType);
        assertTrue(in.receivedSEG);
        assertTrue(in.receivedMOR);
        assertTrue(in.receivedSA);
        assertEquals(3, in.receivedMaxSegs);
        assertEquals(5, in.receivedMaxResp);
        assertEquals((byte) 0x9C, in.receivedInvokeID);
        assertEquals(1, in.receivedSequenceNo);
        assertEquals(4, in.receivedWindowSize);
        assertEquals(12, in.receivedServiceChoice);
        assertEquals(8, in.getPacketSize());
        assertTrue(in.isIncomingRequest());
        assertFalse(received(p.getSegment(2, 4, 14)).receivedMOR);   // the last piece
    }

    @Test
    void segmentAckAndAbortGoToTheServerOnlyWhenSentByAClient() throws CommException
    {
        BACnetPacket ack = new BACnetPacket();
        ack.setPDUType((byte) 0x40);
        ack.setInvokeID((byte) 7);
        ack.setSegmentationData(false, (byte) 2, (byte) 4);
        ack.setNak(true);
        BACnetPacket in = received(ack);
        assertTrue(in.receivedNAK);
        assertEquals(2, in.receivedSequenceNo);
        assertTrue(in.isIncomingRequest());                          // from a client

        BACnetPacket abort = new BACnetPacket();
        abort.setPDUType((byte) 0x70);
        // The server bit decides the direction: it is set here, so isIncomingRequest is false
        // below, whereas the ack above, sent without it, counted as a request.
        abort.setServerBit(true);
        abort.writeByte((byte) 4);                                  // reason
        BACnetPacket inAbort = received(abort);
        assertTrue(inAbort.receivedSRV);
        assertFalse(inAbort.isIncomingRequest());                    // answer to our request
        // The reason octet follows the APCI and is read back with readByte after parsing.
        assertEquals(4, inAbort.readByte());
    }
}
