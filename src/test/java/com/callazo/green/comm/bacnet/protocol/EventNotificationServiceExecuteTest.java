/*
 * Drives the event and COV notification executors against a stub server that records
 * acknowledgements and a proxy service that refuses its first request. registerServerService
 * builds the proxy and registers it by name through an anonymous ServiceManager, and each executor
 * is constructed with that name. Each test executes one notification and expects no ack. It then
 * executes a clone and expects the service to have taken both requests and one ack to have been
 * sent.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A confirmed event or COV notification that the server service refuses is not acked; the
 * sender's retry of the same packet is then handed to the service and acked.
 */
class EventNotificationServiceExecuteTest
{
    /** The requests the server service took; it refuses the first one. */
    private final List<Object> taken = new ArrayList<>();
    /**
     * Packets passed to confirmed_response, that is, the acknowledgements the executor sent.
     */
    private final List<BACnetPacket> acks = new ArrayList<>();
    private final BACnetServer server = new BACnetServer()
    {
        @Override
        public void confirmed_response(BACnetPacket p, byte apci_type)
        {
            acks.add(p);
        }
    };

    private void registerServerService(String name)
    {
        // A dynamic proxy implements Service; only putAsyncRequest records anything, and every
        // other call returns null.
        Service service = (Service) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Service.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("putAsyncRequest"))
                        return null;
                    taken.add(args[0]);
                    // The first request taken throws CJServiceException, the refusal; from the
                    // second on the request is accepted.
                    if (taken.size() == 1)
                        throw new CJServiceException("busy");
                    return null;
                });
        // The anonymous subclass calls addService from its instance initializer and the instance
        // is then dropped, so the test relies on the registration being visible to the executor by
        // name.
        new ServiceManager()
        {
            {
                addService(name, service);
            }
        };
    }

    private static BACnetPacket notification(int serviceChoice)
    {
        // The bytes are kept as given; the APCI fields the executor reads are set directly below
        // rather than parsed from them.
        BACnetPacket p = new BACnetPacket(new byte[]{0x09, 0x05, 0x1C, 0x02, 0x00, 0x00, 0x01}, 7);
        p.setSourceAddress(new BACnetAddress(0, new byte[]{10, 0, 0, 5, (byte) 0xBA, (byte) 0xC0}));
        p.receivedPduType = 0;
        p.receivedInvokeID = 17;
        p.receivedServiceChoice = serviceChoice;
        return p;
    }

    @Test
    void retriedEventNotificationIsHandedOnAfterARefusal() throws Exception
    {
        registerServerService("event refusal test");
        IBACnetServiceExecutor executor = new EventNotificationServiceExecute(true, "event refusal test");
        BACnetPacket p = notification(2);

        executor.execute(server, p);
        assertTrue(acks.isEmpty());
        // The clone carries the same invoke ID and source address, as a retry of the same packet
        // would.
        executor.execute(server, (BACnetPacket) p.clone());

        assertEquals(2, taken.size());
        // Both deliveries reached the service, but only the accepted one was acknowledged.
        assertEquals(1, acks.size());
    }

    @Test
    void retriedCovNotificationIsHandedOnAfterARefusal() throws Exception
    {
        registerServerService("cov refusal test");
        IBACnetServiceExecutor executor = new COVNotificationServiceExecute(true, "cov refusal test");
        BACnetPacket p = notification(1);

        executor.execute(server, p);
        assertTrue(acks.isEmpty());
        executor.execute(server, (BACnetPacket) p.clone());

        assertEquals(2, taken.size());
        assertEquals(1, acks.size());
    }
}
