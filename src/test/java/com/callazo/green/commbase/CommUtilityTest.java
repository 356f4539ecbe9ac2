/*
 * Checks the comm helpers one conversion at a time, against fixed expected values. It covers
 * packing object ids, turning hex text into IPv4 and IPv6 address text, and the six-byte IP plus
 * port form with its text. It also covers IPv6 normalisation, the address validators, and the text
 * of a CommException.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 18: the comm helpers (object ids, address text/raw conversions) and the CommException texts.
 */
class CommUtilityTest {

    @Test
    void objectIdPackingAndWildcard() {
        // Type 8 and instance 1234 are packed into one int and read back unchanged.
        int objid = CommUtility.makeObjid(8, 1234);
        assertEquals(8, CommUtility.getObjidType(objid));
        assertEquals(1234, CommUtility.getObjidInstance(objid));
        // The wildcard instance prints as -1 in the type:instance text.
        assertEquals("8:-1", CommUtility.intToString(CommUtility.makeObjid(8, CommUtility.WILDCARD_INSTANCE)));
    }

    @Test
    void addressConversions() throws CJException {
        assertEquals("192.168.1.10:47808", CommUtility.convertHexToIpAddress("c0a8010abac0"));
        // Sixteen address bytes become eight groups shown without leading zeros, in brackets,
        // followed by port bac0, which is 47808.
        assertEquals("[a:b:c:d:1:2:3:4]:47808", CommUtility.convertHexToIpv6Address("000a000b000c000d0001000200030004bac0"));

        // The text has no port, so the given 47808 is added as the two bytes 0xBA 0xC0.
        byte[] mac = CJCommUtility.parseMacAddressString("10.0.0.5", MediaType.BACNET_IP, 47808);
        assertArrayEquals(new byte[] {10, 0, 0, 5, (byte) 0xBA, (byte) 0xC0}, mac);
        assertEquals(47808, CJCommUtility.getPortFromIPAddress(mac, 0));
        // the default port is left out of the text, any other port is shown
        assertEquals("10.0.0.5", CJCommUtility.createMacAddressString(mac, MediaType.BACNET_IP, 47808));
        // Address.toString for BACnet/IP shows the port even when it is 47808.
        assertEquals("10.0.0.5:47808", new Address(mac, null).toString(MediaType.BACNET_IP));
        // A one-byte MS/TP address is shown as a decimal number.
        assertEquals("25", new Address(new byte[] {25}, null).toString(MediaType.MS_TP));

        // Normalising lowercases the hex, drops leading zeros, shortens the run of zero groups to
        // :: and keeps the brackets and port.
        assertEquals("[fe80::1]:47809", CJCommUtility.normalizeIPv6Address("[FE80:0:0:0:0:0:0:0001]:47809", true));
        // The octet 256 is out of range.
        assertThrows(CJDataValueFormatException.class, () -> CJCommUtility.validateIPv4Address("10.0.0.256", false));
        // In this call a port in the text is refused.
        assertThrows(CJDataValueFormatException.class, () -> CJCommUtility.validateIPv4Address("10.0.0.1:80", false));
        // 256 is above the allowed maximum of 255.
        assertThrows(CJDataValueFormatException.class, () -> CJCommUtility.validateNonIpAddress("256", 0, 255));
    }

    @Test
    void commExceptionText() {
        // The message holds the reason's text followed by the given context.
        CommException e = new CommException("reading", CommException.BUFFER_NO_MORE_DATA);
        assertEquals(CommException.BUFFER_NO_MORE_DATA, e.getReason());
        assertTrue(e.getMessage().contains("No more data in buffer; reading"), e.getMessage());
    }
}
