package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IP_Watcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
            client.readProperty(pair.deviceB, pair.deviceB, BACnet.PROPID_OBJECT_NAME, -1);
            link.stopCapture();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("a.pcap"))));
            assertEquals(0xA1B2C3D4, in.readInt());
            in.skipBytes(20);
            byte[][] ends = {{pair.ipA[0], pair.ipA[1], pair.ipA[2], pair.ipA[3]}, {pair.ipB[0], pair.ipB[1], pair.ipB[2], pair.ipB[3]}};
            for (int frame = 0; frame < 2; frame++)
            {
                in.skipBytes(8);
                int length = in.readInt();
                assertEquals(length, in.readInt());
                byte[] data = new byte[length];
                in.readFully(data);
                assertEquals(0x0800, ((data[12] & 0xff) << 8) | (data[13] & 0xff));
                assertEquals(17, data[23]);
                assertArrayEquals(ends[frame], Arrays.copyOfRange(data, 26, 30));
                assertArrayEquals(ends[1 - frame], Arrays.copyOfRange(data, 30, 34));
                assertEquals(LoopbackPair.PORT, ((data[34] & 0xff) << 8) | (data[35] & 0xff));
                assertEquals((byte) 0x81, data[42]);
                assertEquals(length - 42, ((data[44] & 0xff) << 8) | (data[45] & 0xff));
            }
        }
    }
}
