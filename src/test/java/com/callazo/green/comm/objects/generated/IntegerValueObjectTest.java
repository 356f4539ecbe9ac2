/*
 * Reads two properties of an IntegerValueObject by their numbers. The event time stamps are
 * decoded from peer bytes and encoded again, and the bytes must be unchanged. The size of the
 * priority array is read through array index 0.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The event time stamps and the priority array of an integer value, as a peer reads and writes
 * them.
 */
class IntegerValueObjectTest
{
    @Test
    void eventTimeStampsInTimeFormComeBackUnchanged() throws CommException
    {
        ASNBuffer written = new ASNBuffer(10);
        // Each time stamp is a choice: context tag 0 holds a 4-byte time and tag 1 a sequence
        // number. The list mixes both forms and ends with a time again.
        written.encodeTime(0, new byte[] {0, 5, 10, 0}, 4);    // 00:05:10.00
        written.encodeUnsigned(1, 7);                          // sequence number 7
        written.encodeTime(0, new byte[] {13, 30, 0, 0}, 4);   // 13:30:00.00
        byte[] data = written.getData();

        IntegerValueObject value = new IntegerValueObject(1);
        // Property 130 takes all three entries from one buffer, and encodeProperty writes them
        // back out in the same order.
        value.getEncodableProperty(130).decodeProperty(new ASNBuffer(data));
        ASNBuffer read = new ASNBuffer(10);
        value.getEncodableProperty(130).encodeProperty(read);

        assertArrayEquals(data, read.getData());
    }

    @Test
    void priorityArrayHasOneSlotPerPriority() throws CommException
    {
        BACnetArray<?> priorityArray = (BACnetArray<?>) new IntegerValueObject(1).getEncodableProperty(87);
        ASNBuffer size = new ASNBuffer(10);
        // encodeIndex(0, ...) writes the array size. decodeUnsigned(-1) reads that size back as an
        // application-tagged unsigned and must give 16.
        priorityArray.encodeIndex(0, size);
        assertEquals(16, size.decodeUnsigned(-1));
    }
}
