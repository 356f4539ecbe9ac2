/*
 * Forwards an incoming event notification to the server service named at construction as an
 * asynchronous request. A packet that repeats the previous one is skipped, and a repeat must also
 * match that packet's data bytes. A confirmed instance acknowledges every notification it handles,
 * repeats included. lastPacket is shared between calls and updated through repeatEvent.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.BACnetServerServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Arrays;

public class EventNotificationServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(EventNotificationServiceExecute.class);
    /** <code>true</code> if the notify service is expected to include a response */
    boolean confirmed = false;
    private BACnetPacket lastPacket = null;
    private String serverName;

    public EventNotificationServiceExecute(boolean confirmed, String serverName)
    {
        this.confirmed = confirmed;
        this.serverName = serverName;
    }

    @Override
    public void execute(BACnetServer server, BACnetPacket packet) throws CommException
    {
        if (trace.detail)
            trace.info("processEventNotification");
        // With no registered service the packet is dropped and no ack is sent.
        Service service = ServiceManager.lookup(serverName);
        if (service != null)
        {
            BACnetPacket rp = (BACnetPacket) packet.clone();

            if (repeatEvent(rp))
            {
                if (trace.on)
                    trace.info("Ignoring this event as we just received this one. ");
            }
            else
            {
                try
                {
                    BACnetServerServiceRequest bsr = new BACnetServerServiceRequest(
                            101,
                            20,
                            packet.getAsnBuffer(), null);
                    service.putAsyncRequest(bsr);

                }
                catch(CJServiceException e)
                {
                    if (trace.general)
                        trace.error(" BACnet server service could not accept this incoming event. ", e);
                    // Clearing lastPacket means a resend of this notification is queued again; the
                    // return also skips the ack.
                    lastPacket = null;
                    return;
                }
                if (trace.verbose)
                    trace.info("processEventNotification -- sending Event Notification");
            }
            if (confirmed)
            {
                // Send back an ack.
                BACnetPacket response = rp.createResponsePacket();
                response.setBuffer(new ASNBuffer(100));
                response.resetWritePointers();

                response.setServiceChoice(packet.receivedServiceChoice);
                if (trace.verbose)
                    trace.info("processEventNotification -- response being sent.");
                server.confirmed_response(response, (byte) 32);
            }
        }
    }

    /**
     * A packet is a repeat only if a previous one exists, its service choice is not 3, and its
     * invoke ID, source address and data bytes all equal the previous packet's; otherwise it
     * replaces lastPacket. E.g. the same invoke ID from the same source with different data counts
     * as new.
     */
    private boolean repeatEvent(BACnetPacket packet)
    {
        if (lastPacket == null)
        {
            lastPacket = packet;
            return false;
        }
        if (packet.receivedServiceChoice != 3
                && packet.receivedInvokeID == lastPacket.receivedInvokeID
                && packet.getSourceAddress().equals(lastPacket.getSourceAddress())
                && Arrays.equals(packet.getData(), lastPacket.getData()))
        {
            return true;
        }
        lastPacket = packet;
        return false;
    }
}
