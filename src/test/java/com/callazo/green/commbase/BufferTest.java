/*
 * Exercises Packet, Buffer and RingBuffer directly. It covers header bytes put in front of a
 * written body and a clone with its own read position. It also covers two-byte values in both byte
 * orders, reading past the end, and a four-byte ring buffer that wraps, backs up and refuses to
 * overflow.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The byte buffer rules the protocol stacks build on: headers pushed in front of a body, byte
 * order, sign extension, running out of data, and the serial ring buffer backing up.
 */
class BufferTest {

    @Test
    void headerBytesArePushedInFrontOfTheBody() throws CommException {
        // The buffer starts with size 0, and the writes below still store all six bytes.
        Packet p = new Packet(new Buffer(0));
        p.writeByte((byte) 0x01);
        p.writeByte((byte) 0x20);
        // BVLC header written last byte first, as BACnetDataLinkIP does
        int size = p.getPacketSize() + 4;
        // size is 2 body bytes plus 4 header bytes, which is 6. Each header byte lands in front of
        // the ones before it, so the low byte 06 goes first and ends up after 00.
        p.writeHeaderByte((byte) size);
        p.writeHeaderByte((byte) (size >> 8));
        p.writeHeaderByte((byte) 0x0A);
        p.writeHeaderByte((byte) 0x81);
        assertArrayEquals(new byte[] {(byte) 0x81, 0x0A, 0x00, 0x06, 0x01, 0x20}, p.getData());

        // Reading from the clone moves only the clone's position, so the original still reports
        // all 6 bytes.
        Packet copy = (Packet) p.clone();
        assertEquals((byte) 0x81, copy.readByte());
        assertEquals(6, p.getPacketSize(), "reading the clone does not move the original");
    }

    @Test
    void byteOrderAndSignExtension() throws CommException {
        Buffer b = new Buffer(8);
        // 0x1234 is written big-endian as 12 34 and little-endian as 34 12, and 0xFFFE as FF FE.
        b.writeBytesFromLong(0x1234, 2, Buffer.Endian.Big);
        b.writeBytesFromLong(0x1234, 2, Buffer.Endian.Little);
        b.writeBytesFromLong(0xFFFE, 2, Buffer.Endian.Big);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x34, 0x12, (byte) 0xFF, (byte) 0xFE}, b.getData());
        assertEquals(0x1234, b.readUnsBytesIntoLong(2, Buffer.Endian.Big));
        assertEquals(0x1234, b.readUnsBytesIntoLong(2, Buffer.Endian.Little));
        // FF FE read as signed gives -2, because the top bit is set; read unsigned it would be
        // 65534.
        assertEquals(-2, b.readSignedBytesIntoLong(2, Buffer.Endian.Big));
        assertFalse(b.hasMore());
        // Reading past the end throws, and the reason code tells that case apart.
        CommException e = assertThrows(CommException.class, b::readByte);
        assertEquals(CommException.BUFFER_NO_MORE_DATA, e.getReason());
    }

    @Test
    void ringBufferBacksUpAndRefusesOverflow() throws RingBufferException {
        // The buffer holds at most 4 bytes.
        RingBuffer rb = new RingBuffer(4);
        rb.add(new byte[] {1, 2, 3}, 3);
        assertEquals(1, rb.getByte());
        assertEquals(2, rb.getByte());
        // Two bytes were read, and resetting by 2 makes them readable again, so getData(3) returns
        // 1, 2 and 3.
        rb.resetReadLocation(2);
        assertArrayEquals(new byte[] {1, 2, 3}, rb.getData(3));
        // After getData(3) the buffer is empty, so 4 bytes fill it completely, and a fifth byte is
        // refused.
        rb.add(new byte[] {4, 5, 6, 7}, 4);          // wraps around the end
        assertThrows(RingBufferException.class, () -> rb.add(new byte[] {8}, 1));
        // Advancing by 3 skips 4, 5 and 6, which leaves only 7; once that is read, getByte throws
        // on the empty buffer.
        rb.advanceReadLocation(3);
        assertEquals(7, rb.getByte());
        assertThrows(RingBufferException.class, rb::getByte);
    }
}
