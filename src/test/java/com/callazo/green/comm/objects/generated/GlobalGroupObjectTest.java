/*
 * Encodes two global group members as a peer would send them and decodes them into the present
 * value of a GlobalGroupObject. It then encodes that property again and requires the very same
 * bytes. A byte-for-byte round trip only holds if each element keeps the index and device
 * identifier it was decoded with.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The present value of a global group: each element keeps the array index and device identifier
 * it was given.
 */
class GlobalGroupObjectTest
{
    /**
     * Writes one member with context tags 0 to 4: the object id, the present-value property id,
     * the array index, the device object id, and the value. The real is written with tag -1,
     * inside the opening and closing pair for tag 4.
     */
    private static void encodeMember(ASNBuffer buf, int objid, int index, int device, float value) throws CommException
    {
        buf.encodeObjectId(0, objid);
        buf.encodeEnumerated(1, BACnet.PROPID_PRESENT_VALUE);
        buf.encodeUnsigned(2, index);
        buf.encodeObjectId(3, device);
        buf.encodeOpen(4);
        buf.encodeReal(-1, value);
        buf.encodeClose(4);
    }

    @Test
    void presentValueElementsKeepTheirOwnIndexAndDevice() throws CommException
    {
        ASNBuffer written = new ASNBuffer(10);
        // The two members differ in object instance, index (3 and 5), device instance (10 and 11)
        // and value. Any element that took another's index or device would change the re-encoded
        // bytes.
        encodeMember(written, BACnet.makeObjid(2, 1), 3, BACnet.makeObjid(8, 10), 1.5f);
        encodeMember(written, BACnet.makeObjid(2, 2), 5, BACnet.makeObjid(8, 11), 2.5f);
        byte[] data = written.getData();

        GlobalGroupObject group = new GlobalGroupObject(1);
        group.getEncodableProperty(BACnet.PROPID_PRESENT_VALUE).decodeProperty(new ASNBuffer(data));
        ASNBuffer read = new ASNBuffer(10);
        group.getEncodableProperty(BACnet.PROPID_PRESENT_VALUE).encodeProperty(read);

        assertArrayEquals(data, read.getData());
    }
}
