/*
 * Resizes a BACnetArray by decoding a new size into index 0. It checks which element values remain
 * after growing the array and after shrinking it.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Writing index 0 of a BACnet array, its size, resizes it. */
class BACnetArrayTest
{
    /**
     * Encodes the size as an application-tagged unsigned and hands the buffer to decodeIndex(0),
     * the same path a write of index 0 takes.
     */
    private static void writeSize(BACnetArray<BACnetUnsigned> array, int size) throws CommException
    {
        ASNBuffer buf = new ASNBuffer(4);
        buf.encodeUnsigned(-1, size);
        array.decodeIndex(0, buf);
    }

    @Test
    void writingTheSizeKeepsTheElementsThatStay() throws CommException
    {
        // Two elements are made by BACnetUnsigned::new and given the values 7 and 8 before any
        // resize.
        BACnetArray<BACnetUnsigned> array = new BACnetArray<>(2, BACnetUnsigned::new);
        array.getItems().get(0).setValue(7);
        array.getItems().get(1).setValue(8);

        // Growing from 2 to 3 elements adds one at the end and keeps 7 and 8 at positions 0 and 1.
        writeSize(array, 3);
        assertEquals(3, array.getItems().size());
        assertEquals(7, array.getItems().get(0).getValue());
        assertEquals(8, array.getItems().get(1).getValue());

        // Shrinking to 1 removes elements from the end, so the first value, 7, stays.
        writeSize(array, 1);
        assertEquals(1, array.getItems().size());
        assertEquals(7, array.getItems().get(0).getValue());
    }
}
