/*
 * Registers this IPv6 BACnet node as a foreign device with a BBMD, keeps that registration alive
 * with a timed event, and removes it on request. registerAsForeignDevice saves the timeout and
 * sends one registration at once through the BVLCHelper. It then starts the timer, which resends
 * the saved timeout to the saved BBMD address until a failure other than no response stops it.
 * deleteForeignDevice stops the timer, sends a delete message and clears the saved address.
 * setBvlcHelper must be called before any registration or delete, since both send through that
 * helper.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

public class FDClientSupplierIpv6Impl implements FDClientSupplier{

    private static final CJTrace trace = new CJTrace(FDClientSupplierIpv6Impl.class);
    private final BACnetDataLinkIPv6 datalink;
    /**
     * BBMD address this node is registered with; null means not registered, which is all
     * registeredAsForeignDevice checks.
     */
    private Address fdRegistration;
    private int savedFDTimeout;
    /**
     * Set by the timed event when a registration fails with an error other than no response, so
     * the next registerAsForeignDevice call restarts the timer even for the same BBMD; volatile so
     * the value written from the event is seen by callers.
     */
    private volatile boolean fdTimerStopped;
    private BVLCHelper bvlcHelper;

    public FDClientSupplierIpv6Impl(BACnetDataLinkIPv6 bacnetDataLinkIPv6)
    {
        datalink = bacnetDataLinkIPv6;
    }

    public void setBvlcHelper(BVLCHelper helper){bvlcHelper = helper;}

    @Override
    public void registerAsForeignDevice(BACnetAddress bbmdAddress, int timeout) throws CommException
    {
        try
        {
            // Saved before the first send so the timed event resends with the same timeout.
            savedFDTimeout = timeout;
            reregisterForeignDevice(bbmdAddress, timeout);
        }
        catch (BACnetClientException ex)
        {
            // A BACnetClientException gets context added and is rethrown, so the timer below is
            // not started for it.
            ex.addInfo("Foreign Device registration failed for " + bbmdAddress.toString(MediaType.BACNET_IP)
                    + ".  Registration timed event will not continue to run.");
            throw ex;
        }
        // Other communication failures still leave the periodic registration scheduled.
        catch (CommException ce)
        {}

        // The timer is scheduled only when the BBMD address changes or the timer has stopped, so
        // repeated registration with the same BBMD does not stack timers.
        if (fdRegistration == null ||  ! fdRegistration.equals(bbmdAddress) || fdTimerStopped)
        {
            fdTimerStopped = false;
            fdRegistration = (Address) bbmdAddress.clone();
            // The first run is scheduled with the timeout divided by 1000, so 60000 gives 60.
            registerFDRunnable.schedule(timeout/1000);
        }
    }

    private void reregisterForeignDevice(Address addr, int timeout) throws CommException
    {
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setDLDestinationAddress(addr);
        // The timeout goes out as two big-endian bytes of its low 16 bits, so 300 becomes 0x01,
        // 0x2C and any higher bits are dropped.
        packet.writeByte((byte)(timeout>>8));
        packet.writeByte((byte)timeout);

        // Sent as BVLC function code 5, and the helper waits for the reply with retries.
        bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 5);
    }

    private TimedEvent registerFDRunnable = new TimedEvent()
    {
        public void run()
        {
            // Once deleteForeignDevice clears the address, the event does nothing and does not
            // reschedule itself.
            if (fdRegistration != null)
            {
                int interval = savedFDTimeout;
                try
                {
                    reregisterForeignDevice(fdRegistration, interval);
                    reschedule(interval);
                }
                catch (CommNoResponseException ex)
                {
                    // No response is treated as transient, so the timer keeps running.
                    reschedule(interval);
                }
                catch (CommException e)
                {
                    String msg = "Could not register as FD to address " + fdRegistration.toString(MediaType.BACNET_IP);
                    if (trace.general) trace.error(msg, e);
                    CommEnvironment.writeBACnetDebugError(msg + " Error: " + e.getMessage(), e);
                    e.logError("Foreign Device registration failed for " + fdRegistration.toString(MediaType.BACNET_IP) +
                                ".  Timed event will be stopped");
                    // The event is not rescheduled here; marking it stopped lets
                    // registerAsForeignDevice schedule it again.
                    fdTimerStopped = true;
                }
            }
        }

        public String getName()
        {
            return "Register with Foreign Device " + fdRegistration.toString(MediaType.BACNET_IP);
        }
    };

    @Override
    public void deleteForeignDevice(BACnetAddress bbmdAddress) throws CommException
    {
        // Does nothing when not registered; when registered, the message goes to the given
        // bbmdAddress, which need not be the stored one.
        if(fdRegistration != null)
        {
            registerFDRunnable.unschedule();

            Buffer buffer = new Buffer(6);
            // The local datalink MAC supplies the payload, and its first 18 bytes are copied.
            byte[] mac = datalink.getAddress().getMacAddress();
            // need IP address and port #
            buffer.writeBytes(mac, 0, 18);       // IPv6 address and port is 18 bytes rather than 6

            BACnetPacket packet = BACnetPacket.createDLPacket();
            packet.setDLDestinationAddress(bbmdAddress);
            packet.putBuffer(buffer);
            try
            {
                // Sent as function code 8; a failure is only traced, and the registration is
                // cleared below either way.
                bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 8);
            }
            catch (CommException e)
            {
                if (trace.general) trace.error("Could not remove as FD device " + bbmdAddress.toString(MediaType.BACNET_IP));
            }
            fdRegistration = null;
        }
    }

    public boolean registeredAsForeignDevice()
    {
        return fdRegistration != null;
    }

    public Address getFdRegistration()
    {
        return fdRegistration;
    }
}
