/*
 * Encodes device object references and a device object property reference and compares them with
 * hand-written byte strings. It also decodes the standard form back into a reference. Each
 * expected array is the full encoding, so any extra or missing tag fails the test.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * BACnetDeviceObjectReference and BACnetDeviceObjectPropertyReference on the wire (ASHRAE 135
 * clause 21): the optional device identifier comes in its tag's place, and is left out when unset.
 */
class BACnetDeviceObjectReferenceTest
{
    private static final int DEVICE = BACnet.makeObjid(8, 5);
    private static final int OBJECT = BACnet.makeObjid(0, 1);
    /**
     * Instance -1 of type 8 serves as the unset device identifier that the encoders leave out.
     */
    private static final int UNSET = BACnet.makeObjid(8, -1);

    /**
     * Turns int literals into bytes so the expected encodings can be written in hex without casts.
     * A value above 127, such as 0xC0, becomes a negative byte.
     */
    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void theDeviceIdentifierComesBeforeTheObjectIdentifier() throws CommException
    {
        // 0x0C opens context tag 0 with 4 bytes, holding 02 00 00 05, which is type 8 in the top
        // 10 bits and instance 5. 0x1C then opens context tag 1 with 4 bytes for the object id 00
        // 00 00 01.
        byte[] standard = bytes(0x0C, 0x02, 0x00, 0x00, 0x05, 0x1C, 0x00, 0x00, 0x00, 0x01);
        ASNBuffer buf = new ASNBuffer(10);
        new BACnetDeviceObjectReference(DEVICE, OBJECT).encodeProperty(buf);
        assertArrayEquals(standard, buf.getData());

        BACnetDeviceObjectReference decoded = new BACnetDeviceObjectReference();
        // The buffer reads from offset 0 to the end of the standard bytes.
        decoded.decodeProperty(new ASNBuffer(standard, 0, standard.length));
        assertEquals(DEVICE, decoded.getDeviceId());
        assertEquals(OBJECT, decoded.getObjectId());
    }

    @Test
    void anUnsetDeviceIdentifierIsLeftOut() throws CommException
    {
        ASNBuffer buf = new ASNBuffer(10);
        new BACnetDeviceObjectReference(UNSET, OBJECT).encodeProperty(buf);
        // With the device unset, only the object identifier under context tag 1 is written.
        assertArrayEquals(bytes(0x1C, 0x00, 0x00, 0x00, 0x01), buf.getData());

        buf = new ASNBuffer(10);
        // Here 0x0C with four bytes carries the object id under tag 0, and 0x19 0x55 is context
        // tag 1 with one byte holding property 85. Nothing follows it, so neither the array index
        // -1 nor the unset device is written.
        new BACnetDeviceObjectPropertyReference(OBJECT, 85, -1, UNSET).encodeProperty(buf);
        assertArrayEquals(bytes(0x0C, 0x00, 0x00, 0x00, 0x01, 0x19, 0x55), buf.getData());
    }
}
