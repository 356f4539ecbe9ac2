/*
 * Checks that an address binding passed to NetworkMessageListenerManager.stackEvent reaches a
 * registered listener's onIAm with the binding's max APDU length as a BACnetUnsigned. The
 * anonymous listener records each length it is given, so the assertion sees exactly what the
 * manager passed on.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.api.NetworkMessageListener;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Stack events reach the registered listeners as add-on data types.
 */
class NetworkMessageListenerManagerTest
{
    @Test
    void iAmReportsTheMaxApduLength()
    {
        // Filled only by the listener's onIAm, one entry per call.
        List<Long> maxLengths = new ArrayList<>();
        NetworkMessageListenerManager manager = new NetworkMessageListenerManager();
        manager.registerListener(new NetworkMessageListener()
        {
            @Override
            public void onIAm(BACnetObjectIdentifier id, BACnetUnsigned maxLength, BACnetEnumerated segmentation, BACnetUnsigned vendorID)
            {
                maxLengths.add(maxLength.asLong());
            }
        });

        // device 1234, max APDU 1476, no segmentation, vendor 5, 20 segments accepted
        manager.stackEvent(7, new BACnetAddressBinding(1234, new BACnetAddress(1, new byte[] { 10 }), 1476, 3, 5, 20));

        // The assertion also fails if onIAm ran more than once or not at all.
        assertEquals(List.of(1476L), maxLengths);
    }
}
