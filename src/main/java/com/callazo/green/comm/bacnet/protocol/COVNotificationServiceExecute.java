/*
 * Handles an incoming COV notification: if the service named at construction exists, the packet is
 * cloned and compared with the last one accepted, and unless it repeats that packet its original
 * ASN buffer is queued to the service as an asynchronous request. A confirmed instance then
 * acknowledges it, repeats included, so a retrying sender is answered without the event being
 * queued twice. lastPacket is the only state kept between calls.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.BACnetServerServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

public class COVNotificationServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(COVNotificationServiceExecute.class);
    /** <code>true</code> if the service is expected to include a response */
    boolean confirmed = false;
    /**
     * Last packet taken as new; null before the first call and after a failed hand-off, so the
     * next packet is not seen as a repeat.
     */
    private BACnetPacket lastPacket = null;
    private String serverName;

    public COVNotificationServiceExecute(boolean confirmed, String serverName)
    {
        this.confirmed = confirmed;
        this.serverName = serverName;
    }

    @Override
  @SuppressWarnings("resource")
    public void execute(BACnetServer server, BACnetPacket packet) throws CommException
    {
        if (trace.detail)
            trace.info("processCOVNotification");
        // With no registered service the notification is dropped and no ack is sent.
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
                if(trace.detail)
                {
                    // Decoding happens only at detail trace level, for log and console output; a
                    // decode failure is printed and the request is still queued.
                    COVNotification covEvent = null;
                    try
                    {
                        covEvent = COVNotification.decode(rp.getAsnBuffer());
                        rp.getBuffer().writeHeaderByte((byte) -1);
                        System.out.println("COV: " + covEvent.toString());
                        trace.info(covEvent.toString());
                    }
                    catch (CommException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    BACnetServerServiceRequest bsr = new BACnetServerServiceRequest(
                        102,
                        20,
                        packet.getAsnBuffer(), null);
                    service.putAsyncRequest(bsr);

                }
                catch(CJServiceException e)
                {
                    if (trace.general)
                        trace.error(" BACnet server service could not accept this incoming event. ", e);
                    // Clearing lastPacket lets a resend of this notification be queued again; the
                    // return also skips the ack.
                    lastPacket = null;
                    return;
                }
                if (trace.verbose)
                    trace.info("processCOVNotification -- sending COV Notification");
            }
            if (confirmed)
            {
                // Send back an ack.
                BACnetPacket response = rp.createResponsePacket();
                response.setBuffer(new ASNBuffer(100));
                response.resetWritePointers();

                response.setServiceChoice(packet.receivedServiceChoice);
                if (trace.verbose)
                    trace.info("processCOVNotification -- response being sent.");
                server.confirmed_response(response, (byte) 32);
            }
        }
    }

    /**
     * A packet is a repeat only when a previous one exists, its service choice is not 2, and its
     * invoke ID and source address both match; otherwise it becomes lastPacket. E.g. two packets
     * in a row from one source with invoke ID 5 give false, then true.
     */
    private boolean repeatEvent(BACnetPacket packet)
    {
        if (lastPacket == null)
        {
            lastPacket = packet;
            return false;
        }
        if (packet.receivedServiceChoice == 2
            || packet.receivedInvokeID != lastPacket.receivedInvokeID
            || !packet.getSourceAddress().equals(lastPacket.getSourceAddress()))
        {
            lastPacket = packet;
            return false;
        }
        return true;
    }

    private static class BACnetPropertyValue
    {
        int propertyIdentifier;
        int index = -1;
        String value;
        int priority = -1;

        @Override
        public String toString()
        {
            return "(" + BACnetDebug.tsPropid(propertyIdentifier) + ", " + index + ", " + value + ", " + priority + ") ";
        }
    }
}
