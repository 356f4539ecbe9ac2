/*
 * Checks the pcap files that the capture watchers write, by reading the bytes back at fixed
 * offsets. The first test captures real traffic: stack A's BACnet/IP link feeds an IPv4 watcher
 * while A reads a property of stack B. The other two tests call the IPv6 and serial watchers
 * directly with a four-byte NPDU. Each test then walks the file in record order: the 24-byte
 * global header, then per record a 16-byte header (seconds, microseconds, captured length,
 * original length) and the frame bytes.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IPV6_Watcher;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IP_Watcher;
import com.callazo.green.comm.bacnet.watchers.Wireshark_Serial_Watcher;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: stack A's link writes its traffic to a pcap file while A reads a property of stack B;
 * the file holds a pcap header and, for the request and the answer, an Ethernet/IPv4/UDP frame
 * with the stacks' addresses and ports around the BACnet/IP datagram.
 */
class PacketCaptureTest
{
    @TempDir
    Path dir;

    @Test
    void requestAndAnswerAreWrittenAsPcapFrames() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(88))
        {
            BACnetClientHelper client = pair.clientA();   // announces A with an I-Am before the capture starts
            BACnetDataLinkIP link = (BACnetDataLinkIP) pair.a.getDataLink();
            Wireshark_IP_Watcher watcher = new Wireshark_IP_Watcher();
            watcher.setDefaultAddress(pair.ipA, LoopbackPair.PORT, LoopbackPair.MASK);
            watcher.setFilepath(dir.toString());
            watcher.setFilename("a.pcap");
            link.startCapture(watcher);
            // Only this request and B's answer fall between startCapture and stopCapture, so the
            // loop below expects exactly two frames, request first.
            client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_OBJECT_NAME, -1);
            link.stopCapture();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("a.pcap"))));
            // DataInputStream reads big-endian, so a match here also shows the IPv4 watcher writes
            // the file in big-endian order; the 20 skipped bytes are the rest of the 24-byte
            // global header.
            assertEquals(0xA1B2C3D4, in.readInt());
            in.skipBytes(20);
            // Frame 0 is A to B and frame 1 is B to A, so ends[frame] is the source address and
            // ends[1 - frame] is the destination.
            byte[][] ends = {{pair.ipA[0], pair.ipA[1], pair.ipA[2], pair.ipA[3]}, {pair.ipB[0], pair.ipB[1], pair.ipB[2], pair.ipB[3]}};
            for (int frame = 0; frame < 2; frame++)
            {
                // Skips the seconds and microseconds of the record header; the captured and
                // original lengths that follow must match.
                in.skipBytes(8);
                int length = in.readInt();
                assertEquals(length, in.readInt());
                byte[] data = new byte[length];
                in.readFully(data);
                // Ethernet header is 14 bytes with EtherType at offsets 12-13; IPv4 follows at 14,
                // so its protocol byte sits at 14 + 9 = 23 and must be UDP (17).
                assertEquals(0x0800, ((data[12] & 0xff) << 8) | (data[13] & 0xff));
                assertEquals(17, data[23]);
                // IPv4 source address at 14 + 12 = 26 and destination at 30; the UDP header starts
                // at 34, with the source port in its first two bytes.
                assertArrayEquals(ends[frame], Arrays.copyOfRange(data, 26, 30));
                assertArrayEquals(ends[1 - frame], Arrays.copyOfRange(data, 30, 34));
                assertEquals(LoopbackPair.PORT, ((data[34] & 0xff) << 8) | (data[35] & 0xff));
                // The BACnet/IP datagram starts after 14 + 20 + 8 = 42 header bytes; its length
                // field at 44-45 covers the datagram itself, i.e. the frame length minus those 42.
                assertEquals((byte) 0x81, data[42]);
                assertEquals(length - 42, ((data[44] & 0xff) << 8) | (data[45] & 0xff));
            }
        }
    }

    /**
     * Four bytes, so every expected length below adds 4 to the header sizes, e.g. 14 + 40 + 8 + 4
     * = 66 for the IPv6 frame.
     */
    private static final byte[] NPDU = {0x01, 0x04, 0x02, 0x75};

    /** Microseconds as pcap wants them: a millisecond clock gives whole thousands below 10^6. */
    private static void assertMicroseconds(int usec)
    {
        assertEquals(0, usec % 1000);
        assertTrue(usec >= 0 && usec < 1_000_000);
    }

    @Test
    void ipv6FramesCarryMicrosecondsAndTheUdpPayloadLength() throws Exception
    {
        Wireshark_IPV6_Watcher watcher = new Wireshark_IPV6_Watcher();
        watcher.setFilepath(dir.toString());
        watcher.setFilename("v6.pcap");
        watcher.start_watcher();
        // Null addresses are passed, so only the lengths and timestamp are checked, not any
        // addresses.
        watcher.watch_packet(null, null, new Packet(new Buffer(NPDU.clone())));
        watcher.end_watcher();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("v6.pcap"))));
        // Skips the 24-byte global header and the record's seconds field to land on its
        // microseconds.
        in.skipBytes(24 + 4);
        assertMicroseconds(in.readInt());
        int length = in.readInt();
        assertEquals(length, in.readInt());
        assertEquals(14 + 40 + 8 + NPDU.length, length);
        byte[] data = new byte[length];
        in.readFully(data);
        // The IPv6 header starts at 14 and holds its payload length at 14 + 4 = 18; the UDP header
        // starts at 14 + 40 = 54 with its length at 58, and both are 8 + 4 = 12.
        assertEquals(8 + NPDU.length, ((data[18] & 0xff) << 8) | (data[19] & 0xff));   // IPv6 payload length
        assertEquals(8 + NPDU.length, ((data[58] & 0xff) << 8) | (data[59] & 0xff));   // UDP length
    }

    @Test
    void serialRecordsHoldExactlyTheBytesWrittenForTheChosenLinkType() throws Exception
    {
        // The link type passed to the constructor must come back as the network field at offset 20
        // of the global header.
        for (int type : new int[]{165, 170})
        {
            Wireshark_Serial_Watcher watcher = new Wireshark_Serial_Watcher(type);
            watcher.setFilepath(dir.toString());
            watcher.setFilename(type + ".pcap");
            watcher.start_watcher();
            // One record comes from each watch_packet overload, so the loop below reads two
            // records of the same length.
            watcher.watch_packet(new BACnetAddress(0, new byte[]{5}), new BACnetAddress(0, new byte[]{6}), new Packet(new Buffer(NPDU.clone())));
            watcher.watch_packet((byte) 5, (byte) 6, (byte) 5, NPDU.clone());
            watcher.end_watcher();

            // little-endian throughout; MS/TP (165) adds its 8-byte header and 2-byte CRC
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(dir.resolve(type + ".pcap"))).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(type, file.getInt(20));
            file.position(24);
            for (int record = 0; record < 2; record++)
            {
                file.getInt();
                assertMicroseconds(file.getInt());
                int length = file.getInt();
                assertEquals(length, file.getInt());
                assertEquals(type == 165 ? NPDU.length + 10 : NPDU.length, length);
                file.position(file.position() + length);
            }
            // Nothing may follow the second record, so neither overload writes extra bytes.
            assertFalse(file.hasRemaining());
        }
    }
}
