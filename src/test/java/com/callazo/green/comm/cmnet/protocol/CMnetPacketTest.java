/*
 * Builds CMnet packets through the encode calls and compares the framed bytes with fixed strings.
 * It then puts a CMnet/IP header in front of a framed command and decodes that datagram back. Each
 * framing test keeps one order: open the command, encode its fields, close it, then read getData.
 */
package com.callazo.green.comm.cmnet.protocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CMnet command framing, checked against the request strings of the tree's own CMnet test stack
 * (core/comm/tests/CMnetTestStack), and the CMnet/IP header in front of a framed command.
 */
class CMnetPacketTest
{
    @Test
    void networkCommandIsFramedInBracesWithItsChecksum() throws Exception
    {
        // The expected text holds the gateway 0x5F as the digits 005F and the ASCII "2" inside the
        // braces, with the checksum at the end.
        CMnetPacket p = new CMnetPacket();
        p.encodeOpenCommand();
        p.encodeGateway(0x5F);
        p.encodeASCII("2");
        p.encodeCloseCommand();
        assertEquals("{z005F278}", new String(p.getData()));
    }

    @Test
    void moduleCommandIsFramedInBrackets() throws Exception
    {
        CMnetPacket p = new CMnetPacket();
        // Set before encodeOpenCommand here; with it the frame opens and closes with brackets, as
        // the expected [01FR06] shows.
        p.setModuleCommand(true);
        p.encodeOpenCommand();
        // Writes the value 1 as the two hex digits 01.
        p.encodeHexDigits(1, 2);
        p.encodeASCII("FR");
        p.encodeCloseCommand();
        assertEquals("[01FR06]", new String(p.getData()));
    }

    @Test
    void ipHeaderCarriesVersionControlAndNamesInFrontOfTheCommand() throws Exception
    {
        CMnetPacket p = new CMnetPacket();
        // The command text goes in first, and encodeHeader then puts the header in front of it.
        // The datagram is therefore HEADER_SIZE plus the 9 command characters.
        p.encodeASCII("[010HD3F]");
        p.setControl((byte) 3);
        // The name is longer than the header's field, and decoding gives back only its first 14
        // characters.
        p.setSourceName("a-computer-name-too-long");
        p.setDestName("lgnet7");
        p.encodeHeader();
        byte[] datagram = p.getData();
        assertEquals(CMnetPacket.HEADER_SIZE + 9, datagram.length);

        // Built from the whole datagram. decodeHeader takes the header off, so getData afterwards
        // returns just the command.
        CMnetPacket in = new CMnetPacket(datagram, datagram.length);
        in.decodeHeader();
        assertEquals(3, in.getControl());
        assertEquals("a-computer-nam", in.getSourceName());
        assertEquals("lgnet7", in.getDestName());
        assertEquals("[010HD3F]", new String(in.getData()));

        // a datagram shorter than the header is not CMnet/IP
        assertThrows(CMnetException.class, () -> new CMnetPacket(new byte[]{0, 0, 'w', 's'}, 4).decodeHeader());
    }
}
