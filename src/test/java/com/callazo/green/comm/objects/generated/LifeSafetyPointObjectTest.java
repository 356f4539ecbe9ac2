/*
 * Decodes two enumerated values into property 39 of a LifeSafetyPointObject and encodes the
 * property again. Equal bytes show that each element is kept as an enumerated value.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The fault values of a life safety point are life safety states, which are enumerated.
 */
class LifeSafetyPointObjectTest
{
    @Test
    void faultValuesTakeLifeSafetyStates() throws CommException
    {
        ASNBuffer written = new ASNBuffer(10);
        written.encodeEnumerated(-1, 3);    // fault
        written.encodeEnumerated(-1, 5);    // fault-alarm
        byte[] data = written.getData();

        LifeSafetyPointObject point = new LifeSafetyPointObject(1);
        // Both enumerations are read from one buffer, so the property has to hold more than one
        // element.
        point.getEncodableProperty(39).decodeProperty(new ASNBuffer(data));
        ASNBuffer read = new ASNBuffer(10);
        point.getEncodableProperty(39).encodeProperty(read);

        assertArrayEquals(data, read.getData());
    }
}
