/*
 * Drives SubscribeCOV between a loopback pair. Requests are built by hand in an ASNBuffer and sent
 * as raw service data through bxmlRequest. Notifications coming back to A are caught by handlers
 * registered on A's server and handed to the test thread through blocking queues. Each test first
 * adds analog value 1 to B's device, which is the object subscribed to. Timing carries the checks:
 * waits of a few seconds catch notifications, and a short wait that returns nothing is taken to
 * mean none was sent.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.COVNotification;
import com.callazo.green.comm.objects.AnalogValueObject;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 10: stack A subscribes to changes of an analog value of stack B with SubscribeCOV, sent as
 * the network-point manager sends it (service choice first, through bxmlRequest). B accepts it,
 * answers an unknown object with an error and a request with trailing data with a reject. An
 * unconfirmed subscriber gets the current value in a COV notification at once and again when
 * the present value is written, until it cancels the subscription. A confirmed subscriber gets
 * confirmed notifications, which it acknowledges, until the lifetime of the subscription is over.
 * Each notification carries the time that remains of the lifetime.
 */
class SubscribeCOVTest
{
    /**
     * Shortcut for a confirmed subscription; the next overload adds the 30 second lifetime.
     */
    private static ASNBuffer subscribe(int objid, boolean trailing) throws Exception
    {
        return subscribe(objid, trailing, true);
    }

    private static ASNBuffer subscribe(int objid, boolean trailing, boolean confirmed) throws Exception
    {
        return subscribe(objid, trailing, confirmed, 30);
    }

    /**
     * Builds the request in the form bxmlRequest takes. Service choice 5 (SubscribeCOV) comes
     * first as a plain octet, then context tags 0 to 3 for subscriber process 1, the monitored
     * object, the confirmed flag and the lifetime in seconds. With trailing set, a context tag 4
     * that the service does not define is added to provoke a reject.
     */
    private static ASNBuffer subscribe(int objid, boolean trailing, boolean confirmed, int lifetime) throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(50);
        buffer.writeByte((byte) 5);
        buffer.encodeUnsigned(0, 1);
        buffer.encodeObjectId(1, objid);
        buffer.encodeBoolean(2, confirmed);
        buffer.encodeUnsigned(3, lifetime);
        if (trailing)
            buffer.encodeUnsigned(4, 99);
        return buffer;
    }

    @Test
    void subscriptionIsAcceptedOnlyForAKnownObjectAndAWellFormedRequest() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(48))
        {
            pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
            int av1 = BACnet.makeObjid(2, 1);
            BACnetClientHelper client = pair.clientA();

            // Returning without an exception means B accepted the subscription.
            client.bxmlRequest(pair.deviceB, subscribe(av1, false), true);

            // Analog value 7 was never added, so B answers with an error, not a reject.
            BACnetErrorException unknown = assertThrows(BACnetErrorException.class,
                    () -> client.bxmlRequest(pair.deviceB, subscribe(BACnet.makeObjid(2, 7), false), true));
            assertEquals(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), unknown.getErrorCode());

            // This uses the same object as the accepted request and differs only by the extra tag,
            // so the reject comes from the trailing data.
            BACnetRejectException reject = assertThrows(BACnetRejectException.class,
                    () -> client.bxmlRequest(pair.deviceB, subscribe(av1, true), true));
            assertEquals(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS.getValue(), reject.getReason());
        }
    }

    @Test
    void unconfirmedSubscriptionIsNotifiedAtOnceAndOnEachChangeUntilCancelled() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(48))
        {
            pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
            int av1 = BACnet.makeObjid(2, 1);
            BlockingQueue<COVNotification> received = new LinkedBlockingQueue<>();
            // The handler is registered before subscribing because B sends the first notification
            // as soon as it accepts.
            pair.a.getServer().registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION,
                    (server, packet) -> received.add(COVNotification.decode(packet.getAsnBuffer())));

            // Unconfirmed (third argument false), with the default 30 second lifetime, which
            // outlasts the waits below.
            pair.clientA().bxmlRequest(pair.deviceB, subscribe(av1, false, false), true);

            COVNotification notification = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(notification);
            assertEquals(pair.deviceB, notification.getDevice());
            assertEquals(av1, notification.getObject());
            // The notification lists present value first and status flags second, and the test
            // checks that order by index.
            assertEquals(BACnet.PROPID_PRESENT_VALUE, notification.getPropertyValues().get(0).getPropertyIdentifier());
            assertEquals(BACnet.PROPID_STATUS_FLAGS, notification.getPropertyValues().get(1).getPropertyIdentifier());

            ASNBuffer value = new ASNBuffer(8);
            value.encodeReal(-1, 7.5f);
            // Writing the present value is the change that must produce the second notification.
            pair.clientA().writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, value);
            COVNotification changed = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(changed);
            assertEquals(7.5f, changed.getPropertyValues().get(0).getRawValue().decodeReal(-1));

            // A SubscribeCOV carrying only the process identifier and the object, without the
            // confirmed flag and lifetime, is a cancellation. Process identifier 1 matches the one
            // used to subscribe.
            ASNBuffer cancel = new ASNBuffer(20);
            cancel.writeByte((byte) 5);
            cancel.encodeUnsigned(0, 1);
            cancel.encodeObjectId(1, av1);
            pair.clientA().bxmlRequest(pair.deviceB, cancel, true);
            value = new ASNBuffer(8);
            value.encodeReal(-1, 9.5f);
            pair.clientA().writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, value);
            // Half a second with nothing in the queue is taken as no notification after the
            // cancel.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void notificationCarriesTheTimeThatRemainsOfTheLifetime() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(48))
        {
            pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
            int av1 = BACnet.makeObjid(2, 1);
            BlockingQueue<Integer> remaining = new LinkedBlockingQueue<>();
            pair.a.getServer().registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION, (server, packet) -> {
                // Decodes from a clone of the packet's buffer, past the subscriber process,
                // initiating device and monitored object, to reach context tag 3, the time
                // remaining in seconds.
                ASNBuffer header = (ASNBuffer) packet.getAsnBuffer().clone();
                header.decodeUnsigned(0);
                header.decodeObjectId(1);
                header.decodeObjectId(2);
                remaining.add(header.decodeUnsigned(3));
            });

            pair.clientA().bxmlRequest(pair.deviceB, subscribe(av1, false, false, 120), true);
            // The first notification is sent at once, so the full 120 seconds remain.
            assertEquals(120, remaining.poll(5, TimeUnit.SECONDS));

            Thread.sleep(3000);
            ASNBuffer value = new ASNBuffer(8);
            value.encodeReal(-1, 7.5f);
            pair.clientA().writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, value);
            int left = remaining.poll(5, TimeUnit.SECONDS);
            // After the 3 second sleep at most 120 − 3 = 117 seconds remain. The lower bound of
            // 115 allows up to two more seconds lost to rounding and delivery.
            assertTrue(left <= 117 && left >= 115, "time remaining " + left);
        }
    }

    @Test
    void confirmedSubscriptionIsNotifiedAndAcknowledgedUntilItsLifetimeIsOver() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(48))
        {
            pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
            int av1 = BACnet.makeObjid(2, 1);
            BlockingQueue<COVNotification> received = new LinkedBlockingQueue<>();
            // A confirmed notification must be answered. The handler builds a response packet,
            // resets its write pointers, copies the request's service choice and sends it back
            // through the server.
            pair.a.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_COV_NOTIFICATION, (server, packet) -> {
                received.add(COVNotification.decode(packet.getAsnBuffer()));
                BACnetPacket ack = packet.createResponsePacket();
                ack.resetWritePointers();
                ack.setServiceChoice(packet.receivedServiceChoice);
                server.confirmed_response(ack, (byte) 32);
            });

            // With a 2 second lifetime, the subscription is over before the write that follows the
            // 2.5 second sleep.
            pair.clientA().bxmlRequest(pair.deviceB, subscribe(av1, false, true, 2), true);
            assertNotNull(received.poll(5, TimeUnit.SECONDS));

            ASNBuffer value = new ASNBuffer(8);
            value.encodeReal(-1, 7.5f);
            pair.clientA().writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, value);
            COVNotification changed = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(changed);
            assertEquals(7.5f, changed.getPropertyValues().get(0).getRawValue().decodeReal(-1));

            // The 2.5 seconds counted after the first notification and a write already exceed the
            // 2 second lifetime, so B must have dropped the subscription.
            Thread.sleep(2500);
            value = new ASNBuffer(8);
            value.encodeReal(-1, 9.5f);
            pair.clientA().writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, value);
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        }
    }
}
