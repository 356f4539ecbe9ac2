/*
 * Sends this device's first I-Am after a delay. start schedules a timed event and stop unschedules
 * it. When the event runs, it sends an I-Am from the home data link's address, but only while
 * device communication is enabled. Failures while sending are logged and not thrown to the caller.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

public class DelayedStartupIAmServiceInitiate implements INetworkServiceInitiator
{
    private static final CJTrace trace = new CJTrace(DelayedStartupIAmServiceInitiate.class);
    private static final int SEND_INITIAL_I_AM_DELAY_SECONDS = 5;

    private final int messageType = 99;
    private final int serviceNumber = 0;

    private BACnetProtocol protocol;
    /**
     * Static, so every constructor call overwrites the delay used by the later start calls of all
     * instances.
     */
    private static int initialDelay;

    private final TimedEvent timedEvent = new SendInitialIAm();

    public DelayedStartupIAmServiceInitiate(BACnetProtocol protocol)
    {
        this.protocol = protocol;
        initialDelay = SEND_INITIAL_I_AM_DELAY_SECONDS;
    }

    /**
     * Package-level constructor that sets a custom delay in place of the five-second default.
     */
    DelayedStartupIAmServiceInitiate(BACnetProtocol protocol, int delay)
    {
        this.protocol = protocol;
        initialDelay = delay;
    }

    @Override
    public void start()
    {
        // The first I-Am is sent after a delay rather than immediately.
        timedEvent.schedule(initialDelay);
    }

    @Override
    public void stop()
    {
        timedEvent.unschedule();
    }

    void send(BACnetPacket packet) throws CommException
    {
        // The source address is set to the home data link's address before the device sends the
        // I-Am.
        packet.setSourceAddress( protocol.getDataLinkManager().getHomeDataLink().getAddress());
        protocol.getDevice().sendIAmResponse(packet, protocol.getServer());
    }

    @Override
    public int getMessageType()
    {
        return messageType;
    }


    private final class SendInitialIAm extends TimedEvent
    {
        public String getName()
        {
            return "Send initial I-Am";
        }

        public void run()
        {
            // Any communication state other than ENABLE skips the send without logging.
            if (protocol.getServer().getDeviceCommunicationState() == BACnet.DeviceCommunicationControlRequest.ENABLE.ordinal())
            {
                if (trace.detail)
                    trace.info("Sending initial I-Am");

                try
                {
                    send(new BACnetPacket());
                }
                catch (CommException e)
                {
                    String msg = "I Am initiator: Not able to send initial I-Am to networks";
                    if (trace.general)
                        trace.error(msg, e);
                }
            }
        }
    }

}
