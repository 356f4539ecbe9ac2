package com.callazo.green.comm.cmnet.protocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CMnet command framing, checked against the request strings of the tree's own CMnet test stack
 * (core/comm/tests/CMnetTestStack).
 */
class CMnetPacketTest
{
    @Test
    void networkCommandIsFramedInBracesWithItsChecksum() throws Exception
    {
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
        p.setModuleCommand(true);
        p.encodeOpenCommand();
        p.encodeHexDigits(1, 2);
        p.encodeASCII("FR");
        p.encodeCloseCommand();
        assertEquals("[01FR06]", new String(p.getData()));
    }
}
