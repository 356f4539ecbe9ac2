/*
 * Builds an acknowledgement frame around a three-octet NPDU and checks the frame length, that the
 * payload follows the 8-octet header, and the trailing checksum.
 */
package com.callazo.green.comm.bacnet.protocol;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Frames of the serial MS/TP adapter: header, payload, then the 16-bit sum of all before it. */
class MSTPDonglePacketTest
{
    @Test
    void anAckWithDataKeepsItsPayloadAndEndsWithTheChecksum()
    {
        byte[] npdu = {0x01, 0x04, 0x02};
        byte[] frame = MSTPDonglePacket.createACK(new BACnetPacket(npdu, npdu.length)).getData();

        assertEquals(8 + npdu.length + 2, frame.length);
        assertArrayEquals(npdu, Arrays.copyOfRange(frame, 8, 8 + npdu.length));
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++)
            sum += frame[i] & 0xff;
        // The checksum is high octet first and keeps only the low 16 bits, so a sum of 0x0123 ends
        // the frame with 0x01, 0x23.
        assertEquals(sum & 0xffff, ((frame[frame.length - 2] & 0xff) << 8) | (frame[frame.length - 1] & 0xff));
    }
}
