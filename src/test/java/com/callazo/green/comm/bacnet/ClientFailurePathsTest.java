/*
 * Each test starts its own loopback pair and drives stack A's client helper against stack B. The
 * first test counts how many text-message requests B's handler sees. Between its two calls it
 * switches the abort reason through a shared counter. The second test checks which errors and
 * silences make checkForDeadDeviceObject throw afterwards, for one object or for a whole device.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoResponseException;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The failure paths BACnetClientHelper acts on, between two stacks on loopback: an abort "other"
 * from the server is sent again (twice, the default application retries) while any other abort
 * reaches the caller at once; an object-class error disables that object and a device that does
 * not answer is disabled as a whole (dead list), while an unknown object disables nothing.
 */
class ClientFailurePathsTest
{
    /**
     * Builds a confirmed text-message request body: the service choice byte, then an encoded
     * object id. The handler registered below does not read the object id.
     */
    private static ASNBuffer textMessage() throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(20);
        buffer.writeByte(BACnetServicesSupported.CONFIRMED_TEXT_MESSAGE.getServiceChoice());
        buffer.encodeObjectId(0, BACnet.makeObjid(8, 1));
        return buffer;
    }

    @Test
    void abortOtherIsRetriedAndOtherAbortsAreNot() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(200))
        {
            AtomicInteger requests = new AtomicInteger();
            // Held in an AtomicInteger because the handler lambda can only capture effectively
            // final variables, and it must see the reason the second half of the test sets.
            AtomicInteger reason = new AtomicInteger(BACnetAbortException.ABORT_OTHER.getValue());
            pair.b.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_TEXT_MESSAGE, (server, packet) -> {
                requests.incrementAndGet();
                // Every request is answered negatively with the current reason, which reaches the
                // client as a BACnetAbortException carrying that reason.
                server.respondNegatively(packet, (short) 112, reason.get(), true);
            });
            BACnetClientHelper client = pair.clientA();

            BACnetAbortException other = assertThrows(BACnetAbortException.class, () -> client.bxmlRequest(pair.deviceB, textMessage(), true));
            assertEquals(BACnetAbortException.ABORT_OTHER.getValue(), other.getReason());
            // One call puts three requests on B: the first send plus two retries of the
            // abort-other.
            assertEquals(3, requests.get());

            // Reset so that the next count covers only the second call.
            requests.set(0);
            reason.set(BACnetAbortException.ABORT_OUT_OF_RESOURCES.getValue());
            BACnetAbortException resources = assertThrows(BACnetAbortException.class, () -> client.bxmlRequest(pair.deviceB, textMessage(), true));
            assertEquals(BACnetAbortException.ABORT_OUT_OF_RESOURCES.getValue(), resources.getReason());
            // An out-of-resources abort is thrown to the caller after the single first send.
            assertEquals(1, requests.get());
        }
    }

    @Test
    void objectErrorsAndSilentDevicesGoToTheDeadList() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(200))
        {
            BACnetClientHelper client = pair.clientA();
            int unknown = BACnet.makeObjid(2, 99);

            assertThrows(BACnetErrorException.class, () -> client.readProperty(pair.deviceB, unknown, BACnet.PROPID_PRESENT_VALUE, -1));
            // A read that failed on an unknown object leaves that object usable.
            assertDoesNotThrow(() -> client.checkForDeadDeviceObject(pair.deviceB, unknown));

            // Deleting B's device object fails with an error of the object class.
            BACnetErrorException kept = assertThrows(BACnetErrorException.class, () -> client.deleteObject(pair.deviceB, pair.deviceB));
            assertEquals(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.getErrorClassEnum(kept.getReason()));
            // That error has disabled the device object, so checking it now throws
            // CommDeadException.
            assertThrows(CommDeadException.class, () -> client.checkForDeadDeviceObject(pair.deviceB, pair.deviceB));
            // The unknown object is still not disabled, so only the object that failed went on the
            // dead list, not the device.
            assertDoesNotThrow(() -> client.checkForDeadDeviceObject(pair.deviceB, unknown));

            int silent = BACnet.makeObjid(8, 399);
            // Binds the device instance to an address where neither stack of the pair answers, so
            // a request to it gets no response.
            LoopbackPair.bind(pair.a, silent, new byte[]{127, 0, (byte) 200, 9});
            assertThrows(CommNoResponseException.class, () -> client.readProperty(silent, silent, BACnet.PROPID_OBJECT_NAME, -1));
            // After the unanswered read, any object of that device counts as dead, here one it was
            // never asked about.
            assertThrows(CommDeadException.class, () -> client.checkForDeadDeviceObject(silent, BACnet.makeObjid(2, 1)));
        }
    }
}
