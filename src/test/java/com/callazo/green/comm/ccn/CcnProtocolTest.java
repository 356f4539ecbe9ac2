/*
 * Drives CcnClientHelper through a CcnProtocol built on the scripted CcnDataLinkTest, which
 * answers requests by their exact bytes, given here as hex strings. Each test builds a fresh stack
 * with its own timeout and retry count through start(), and stop() shuts the protocol down after
 * each test.
 */
package com.callazo.green.comm.ccn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJNamedIntValue;

import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Reads a table block from a CCN station through the protocol stack on the in-memory data link,
 * which answers each request with its scripted reply; and the rules of the exchange: a request
 * nobody answers is sent again up to the retry count, a negative reply is refused.
 */
class CcnProtocolTest
{
    private static final int NODE = 0xd8;
    private CcnProtocol protocol;

    /**
     * Binds bus 0 to an address made from NODE. requests[i] is answered with replies[i], so
     * replies needs at least as many entries as requests.
     */
    private CcnClientHelper start(int timeout, int retries, String[] requests, String[] replies) throws Exception
    {
        CcnDataLinkTest link = new CcnDataLinkTest(NODE);
        protocol = new CcnProtocol(link, new StandardCcnAddressBindingMap("test", (byte) NODE),
                new CJNamedIntValue("timeout", timeout), new CJNamedIntValue("retries", retries));
        protocol.start();
        protocol.getBindingTable().setGateway(new CcnAddressBinding((byte) 0, new Address(new byte[] { (byte) NODE }, null)));
        Object[] keys = new Object[requests.length];
        Object[] values = new Object[replies.length];
        for (int i = 0; i < requests.length; i++)
        {
            keys[i] = HexFormat.of().parseHex(requests[i]);
            values[i] = HexFormat.of().parseHex(replies[i]);
        }
        link.initializeMappings(keys, values);
        return new CcnClientHelper(protocol);
    }

    @AfterEach
    void stop()
    {
        if (protocol != null)
            protocol.stop();
    }

    @Test
    void readTableBlock() throws Exception
    {
        // The returned data is the scripted reply without its first byte, e.g. 06000501001348575f
        // gives 000501001348575f.
        CcnClientHelper client = start(500, 3,
                new String[] { "0bffff01001301", "0bffff02002001" },
                new String[] { "06000501001348575f", "0600010205" });

        assertArrayEquals(HexFormat.of().parseHex("000501001348575f"), client.readTableBlock(85, 1, 0x13, 1, 1, null).getData());
        assertArrayEquals(HexFormat.of().parseHex("00010205"), client.readTableBlock(85, 1, 0x20, 2, 1, null).getData());
    }

    @Test
    void unansweredRequestIsRetriedThenFails() throws Exception
    {
        // With no mappings nothing is answered; 2 retries mean one send plus two resends, hence 3
        // attempts, each waiting out the timeout of 50.
        CcnClientHelper client = start(50, 2, new String[0], new String[0]);

        CcnException e = assertThrows(CcnException.class, () -> client.readTableBlock(0, 5, 0x13, 1, 1, null));
        assertTrue(e.getMessage().contains("after 3 attempts"), e.getMessage());
    }

    @Test
    void negativeReplyIsRefused() throws Exception
    {
        // The one-byte reply 15 is refused, and its code is reported in decimal: 0x15 is 21.
        CcnClientHelper client = start(500, 3, new String[] { "0bffff01001301" }, new String[] { "15" });

        NackException e = assertThrows(NackException.class, () -> client.readTableBlock(0, 5, 0x13, 1, 1, null));
        assertTrue(e.getMessage().contains("code 21"), e.getMessage());
    }
}
