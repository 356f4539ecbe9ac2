/*
 * Checks that StandardBACnetServiceInitiators.privateTransfer turns a vendor
 * ConfirmedPrivateTransferInitiator into a confirmed-service initiator. Invoked on a fresh service
 * encoder, it writes the vendor id, the vendor's transfer number and, inside context tag 2,
 * whatever the vendor's invoke encodes. Parsing a reply with the same bytes hands back the value
 * from the vendor's parseResponse. EchoTransfer supplies transfer number 6 and a one-string
 * payload, and bytes builds the expected array. Replies whose vendor id or transfer number differ
 * must fail with EncodeDecodeException.
 */
package com.callazo.green.addonsupport.bacnet.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.service.EncodingFactory;
import com.callazo.green.addonsupport.bacnet.api.service.RawEncoder;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.privatetransfer.initiate.ConfirmedPrivateTransferInitiator;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A vendor private transfer built through the add-on API: the ConfirmedPrivateTransfer request
 * parameters it writes, and the checks on the vendor and transfer number of the answer.
 */
class PrivateTransferInitiatorTest
{
    /** Transfer 6 carrying one character string, answered with one character string. */
    private static final class EchoTransfer implements ConfirmedPrivateTransferInitiator<BACnetString>
    {
        @Override
        public int getPrivateTransferNumber()
        {
            return 6;
        }

        @Override
        public void invoke(@NotNull ServiceEncoder encoder) throws BACnetException
        {
            try
            {
                encoder.string(new BACnetString("hi"));
            }
            catch (EncodeDecodeException e)
            {
                // The checked EncodeDecodeException is wrapped so an encoding failure surfaces as
                // an unchecked error of the test.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BACnetString parseResponse(@NotNull ServiceDecoder decoder) throws EncodeDecodeException
        {
            return decoder.string();
        }
    }

    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        // Each int is narrowed to its low 8 bits, so values from 0x80 to 0xFF can be written as
        // positive literals.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void writesVendorNumberAndParametersAndChecksTheAnswer() throws Exception
    {
        // The adapter, not EchoTransfer itself, is what the test invokes and parses with.
        BACnetConfirmedServiceInitiator<BACnetString> initiator = StandardBACnetServiceInitiators.privateTransfer(new EchoTransfer());

        ServiceEncoder request = EncodingFactory.createServiceEncoder();
        initiator.invoke(request);
        // vendor-id [0] 24, service-number [1] 6, service-parameters [2]{ "hi" }
        byte[] expected = bytes(0x09, 0x18, 0x19, 0x06, 0x2E, 0x73, 0x00, 0x68, 0x69, 0x2F);
        // The cast throws ClassCastException unless the factory's encoder also implements
        // RawEncoder; asBytes yields what invoke wrote.
        assertArrayEquals(expected, ((RawEncoder) request).asBytes());

        // the answer has the same shape (result-block [2])
        assertEquals(new BACnetString("hi"), initiator.parseResponse(EncodingFactory.createServiceDecoder(expected)));

        byte[] otherVendor = expected.clone();
        // Byte 1 holds the vendor id 24 (0x18); 25 names another vendor, so the adapter must
        // refuse the answer before reaching EchoTransfer's parser.
        otherVendor[1] = 25;
        assertThrows(EncodeDecodeException.class,
                () -> initiator.parseResponse(EncodingFactory.createServiceDecoder(otherVendor)));
        byte[] otherTransfer = expected.clone();
        // Byte 3 holds the transfer number; 7 differs from EchoTransfer's 6.
        otherTransfer[3] = 7;
        assertThrows(EncodeDecodeException.class,
                () -> initiator.parseResponse(EncodingFactory.createServiceDecoder(otherTransfer)));
    }
}
