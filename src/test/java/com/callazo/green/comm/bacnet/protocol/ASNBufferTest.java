/*
 * Checks ASNBuffer's encoders and decoders against exact octets. Values are encoded into one
 * buffer and its bytes compared with the expected ones. They are then decoded from the same
 * buffer, so the reads must follow the order of the writes. The other tests cover extended tag and
 * length forms, rejects for wrong or missing tags, and skipping a constructed value.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BACnet ASN.1 rules of ASHRAE 135 clause 20.2 the stack rests on: tag octets, extended tag
 * numbers and lengths, context and opening/closing tags, and the refusal of unexpected tags.
 */
class ASNBufferTest
{
    /**
     * Lets tests write octets above 127 as plain hex; each int is cut down to its low byte.
     */
    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void encodesTheStandardsExamples() throws CommException
    {
        ASNBuffer buf = new ASNBuffer(10);
        buf.encodeBoolean(-1, true);                              // X'11'
        buf.encodeUnsigned(-1, 72);                               // X'2148'
        buf.encodeInteger(-1, -72);                               // X'31B8'
        buf.encodeReal(-1, 72.0f);                                // X'4442900000'
        // An object identifier is type << 22 | instance: 3 << 22 = 0x00C00000, plus 15 gives
        // 0x00C0000F.
        buf.encodeObjectId(-1, BACnet.makeObjid(3, 15));          // X'C400C0000F'
        // 0x1A holds tag 1 in the high nibble, the context-class bit 8 and length 2, followed by
        // 0x0100 = 256.
        buf.encodeUnsigned(1, 256);                               // X'1A0100'
        buf.encodeOpen(0);                                        // X'0E'
        buf.encodeClose(0);                                       // X'0F'
        assertArrayEquals(bytes(0x11, 0x21, 0x48, 0x31, 0xB8, 0x44, 0x42, 0x90, 0x00, 0x00,
                0xC4, 0x00, 0xC0, 0x00, 0x0F, 0x1A, 0x01, 0x00, 0x0E, 0x0F), buf.getData());

        assertTrue(buf.decodeBoolean(-1));
        assertEquals(72, buf.decodeUnsigned(-1));
        assertEquals(-72, buf.decodeInteger(-1));
        assertEquals(72.0f, buf.decodeReal(-1));
        assertEquals(BACnet.makeObjid(3, 15), buf.decodeObjectId(-1));
        assertEquals(256, buf.decodeUnsigned(1));
        assertTrue(buf.isOpen(0));
        buf.decodeOpen(0);
        buf.decodeClose(0);
        assertFalse(buf.hasMore());
    }

    @Test
    void usesExtendedTagNumbersAndLengths() throws CommException
    {
        // 300 octets force the extended length form, and the nonzero last octet shows the whole
        // array comes back on decode.
        byte[] data = new byte[300];
        data[299] = 7;
        // The buffer starts at 10 octets yet takes over 330, so it grows as it is written.
        ASNBuffer buf = new ASNBuffer(10);
        buf.encodeOctetString(20, data, data.length);
        buf.encodeCharacterString(-1, "This is a BACnet string!", (byte) 0);
        // The header takes 5 octets, so the data fills offsets 5 to 304 and the string starts at
        // 305. 0x75 is application tag 7 with length code 5, meaning the length follows in the
        // next octet.
        byte[] out = buf.getData();
        // context tag 20 needs the extended tag number octet, length 300 the 2 octet form
        assertArrayEquals(bytes(0xFD, 20, 0xFE, 0x01, 0x2C), java.util.Arrays.copyOf(out, 5));
        // a 25 octet character string (character set + 24 characters): length in one extra octet
        assertArrayEquals(bytes(0x75, 0x19, 0x00, 'T'), java.util.Arrays.copyOfRange(out, 305, 309));

        assertArrayEquals(data, buf.decodeOctetString(20));
        assertEquals("This is a BACnet string!", buf.decodeCharacterString(-1));
    }

    @Test
    void refusesUnexpectedOrMissingTags() throws CommException
    {
        ASNBuffer buf = new ASNBuffer(10);
        buf.encodeUnsigned(-1, 5);
        // The stored octet carries application tag 2 while context tag 1 is asked for, so the
        // decoder rejects instead of reading.
        BACnetRejectException wrong = assertThrows(BACnetRejectException.class, () -> buf.decodeUnsigned(1));
        assertEquals(BACnetRejectException.REJECT_INVALID_TAG.getValue(), wrong.getReason());
        assertEquals(5, buf.decodeUnsigned(-1));    // the refused read did not move the cursor
        // Nothing is left after the one value, so the decoder reports a missing required
        // parameter.
        BACnetRejectException missing = assertThrows(BACnetRejectException.class, () -> buf.decodeEnumerated(-1));
        assertEquals(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER.getValue(), missing.getReason());
    }

    @Test
    void skipsConstructedValuesAndNumbersBitsFromZero() throws CommException
    {
        ASNBuffer buf = new ASNBuffer(10);
        buf.encodeOpen(3);
        // Because the same tag number is nested, skipContext must count depth and stop at the
        // outer closing tag, not the first one.
        buf.encodeOpen(3);                      // same number nested
        buf.encodeReal(-1, 1.5f);
        buf.encodeClose(3);
        buf.encodeClose(3);
        buf.encodeBitString(4, new boolean[]{false, true, false});   // ReadRange flags: last-item
        buf.skipContext(3);
        // Bit 0 is the lowest bit of the result: only the second flag is set, giving 1 << 1 = 0x2.
        assertEquals(0x2, buf.decodeBitStringAsLong(4));
        assertFalse(buf.hasMore());
    }
}
