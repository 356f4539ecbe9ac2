/*
 * Runs two UDP links on loopback, each with its own receiver thread started by start. One link
 * sends three bytes, and the other must queue them with the sender's address and port. Afterwards
 * the queue stays empty. The links are registered as known addresses in a registry shared by the
 * class, because isKnownAddress is static; they leave it on close.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The UDP data link base: two links on 127.0.0.1 pass a packet; the receiving link's thread
 * queues it for the network layer with the sender's address, and close stops the link.
 */
class DataLinkIPTest {

    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    private static DataLinkIP link(int port) {
        // The subclass supplies the packet and address conversions this test needs. The subnet
        // mask byte -1 is 255, making 255.0.0.0.
        return new DataLinkIP(port, new Address(LOOPBACK, new byte[] {-1, 0, 0, 0})) {
            protected Packet createPacket(byte[] buffer, int length) {
                return new Packet(buffer, length);
            }

            public Address convertInetAddressToAddress(InetAddress inetAddress, byte[] subnetMask, int port) {
                // Adds the sender's port to its four IP bytes, which gives the same six-byte form
                // used for the destination in send.
                return new Address(CJCommUtility.addPortToIPAddress(inetAddress.getAddress(), port), subnetMask);
            }
        };
    }

    @Test
    void twoLinksExchangeAPacketOverLoopback() throws CommException {
        DataLinkIP a = link(47931);
        DataLinkIP b = link(47932);
        // Both links are set up with init before start launches their receiver threads under the
        // names A and B.
        a.init();
        b.init();
        a.start("A");
        b.start("B");
        try {
            assertTrue(a.isAlive());
            // Once b is started, its loopback address and port count as known.
            assertTrue(DataLinkIP.isKnownAddress(new Address(CJCommUtility.addPortToIPAddress(LOOPBACK, 47932), null)));

            Packet out = new Packet(new Buffer(8));
            out.writeBytes(new byte[] {1, 2, 3}, 0, 3);
            out.setDLDestinationAddress(new Address(CJCommUtility.addPortToIPAddress(LOOPBACK, 47932), null));
            a.send(out);

            // Waits up to 5000 ms for b's thread to queue the packet; null means nothing arrived
            // in that time.
            Packet in = b.checkQueue(5000);
            assertNotNull(in, "packet received");
            assertArrayEquals(new byte[] {1, 2, 3}, in.getData());
            // The source address carries a's port, 47931, in its last two bytes.
            assertEquals(47931, CJCommUtility.getPortFromIPAddress(in.getSourceAddress().getMacAddress(), 0));
            // A short wait shows that exactly one packet was queued.
            assertNull(b.checkQueue(100), "nothing else queued");
        } finally {
            // Closed in finally so the ports and threads are released even when an assertion
            // fails.
            a.close();
            b.close();
        }
        assertFalse(a.isAlive());
        // After close the thread has stopped, and b's address is no longer known.
        assertFalse(DataLinkIP.isKnownAddress(new Address(CJCommUtility.addPortToIPAddress(LOOPBACK, 47932), null)));
    }
}
