/*
 * Keeps this BACnet/IPv6 node registered as a foreign device with a BBMD. registerAsForeignDevice
 * sends one registration at once and, when the BBMD address is new, stores a clone in
 * fdRegistration and schedules registerFDRunnable, which re-sends it every savedFDTimeout.
 * deleteForeignDevice stops that event, sends a delete and clears fdRegistration, whose non-null
 * value is what registeredAsForeignDevice reports. All sends go through bvlcHelper.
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

import org.jetbrains.annotations.NotNull;

public class FDClientSupplierIpv6Impl implements FDClientSupplier {
    private static final CJTrace trace = new CJTrace(FDClientSupplierIpv6Impl.class);

    private final BACnetDataLinkIPv6 datalink;
    private Address fdRegistration;
    private int savedFDTimeout;    // time interval used during timed event rescheduling
    /**
     * Left null by the public constructor, so setBvlcHelper must be called before any registration
     * or delete is sent.
     */
    private BVLCHelper bvlcHelper;

    /**
     * On no response it just reschedules; any other CommException is logged and not rescheduled,
     * which ends the periodic registration.
     */
    private TimedEvent registerFDRunnable = new TimedEvent() {
        @Override
        public void run() {
            if (fdRegistration != null) {
                int interval = savedFDTimeout;
                try {
                    reregisterForeignDevice(fdRegistration, interval);
                    reschedule(interval);
                } catch (CommNoResponseException ex) {
                    reschedule(interval); // just ignore and retry
                } catch (CommException e) {
                    final String msg = "Could not register as FD to address " + fdRegistration.toString(MediaType.BACNET_IP);
                    if (trace.general) trace.error(msg, e);
                    CommEnvironment.writeBACnetDebugError(msg + " Error: " + e.getMessage(), e);
                    e.logError("Foreign Device registration failed for " + fdRegistration.toString(MediaType.BACNET_IP) + ".  Timed event will be stopped");
                }
            }
        }

        @Override
        public String getName() {
            // Reads fdRegistration, so it relies on a registration being stored.
            return "Register with Foreign Device " + fdRegistration.toString(MediaType.BACNET_IP);
        }
    };


    public FDClientSupplierIpv6Impl(BACnetDataLinkIPv6 bacnetDataLinkIPv6) {
        this.datalink = bacnetDataLinkIPv6;
    }

    FDClientSupplierIpv6Impl(BACnetDataLinkIPv6 bacnetDataLinkIPv6, BVLCHelper bvlcHelper) {
        this.datalink = bacnetDataLinkIPv6;
        this.bvlcHelper = bvlcHelper;
    }

    public void setBvlcHelper(BVLCHelper bvlcHelper) {
        this.bvlcHelper = bvlcHelper;
    }

    @Override
    public void registerAsForeignDevice(final BACnetAddress bbmdAddress, int timeout) throws CommException {
        try {
            // Saved first so the timed event reuses the same interval.
            this.savedFDTimeout = timeout;
            reregisterForeignDevice(bbmdAddress, timeout);
        } catch (BACnetClientException ex) {
            ex.addInfo("Foreign Device registration failed for " + bbmdAddress.toString(MediaType.BACNET_IP) + ".  Registration timed event will not continue to run.");
            throw ex;
        } catch (CommException ex) {
            // Ignore for now, the timed event will try again
        }

        // only re-establish schedule timed event if BBMD address has changed, or event is not yet scheduled
        if (fdRegistration == null || !fdRegistration.equals(bbmdAddress)) {
            fdRegistration = (Address) bbmdAddress.clone();
            registerFDRunnable.schedule(timeout);
        }
    }

    void reregisterForeignDevice(BACnetPacket packet, Address addr, int timeout) throws CommException {
        packet.setDLDestinationAddress(addr);
        // The timeout goes out as two bytes, high byte first; e.g. 300 gives 0x01 then 0x2C, and
        // only the low 16 bits are kept.
        packet.writeByte((byte) (timeout >> 8));
        packet.writeByte((byte) timeout);
        bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 9);
    }

    private void reregisterForeignDevice(Address addr, int timeout) throws CommException {
        BACnetPacket packet = BACnetPacket.createDLPacket();
        reregisterForeignDevice(packet, addr, timeout);
    }

    /**
     * Delete from BBMD Foreign Device Table
     */
    @Override
    public void deleteForeignDevice(BACnetAddress bbmdAddress) throws CommException {
        if (fdRegistration != null) {
            // Unscheduled before the delete is sent so the timed event cannot register the node
            // again.
            registerFDRunnable.unschedule();
            BACnetPacket packet = BACnetPacket.createDLPacket(18);
            updatePacketForFDDelete(packet, bbmdAddress);
            try {
                bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 10);
            } catch (CommException e) {
                // A failed delete is only traced; fdRegistration is still cleared below, so the
                // node counts as unregistered either way.
                if(trace.general) trace.error("Could not remove as FD device " + bbmdAddress.toString(MediaType.BACNET_IP));
            }
            fdRegistration = null;
        }
    }

    @NotNull
    void updatePacketForFDDelete(BACnetPacket packet, BACnetAddress bbmdAddress) throws CommException {
        // Place derived address into FD-Entry buffer
        Buffer buffer =  new Buffer(18);
        byte[] mac = datalink.getNativeAddress().getMacAddress();
        //Buffer derivedfrom the native macaddress
        buffer.writeBytes(mac, 0, 18);
        packet.setDLDestinationAddress(bbmdAddress);
        packet.putBuffer(buffer);
    }

    public boolean registeredAsForeignDevice() {
        return fdRegistration != null;
    }

    public Address getFdRegistration() {
        return fdRegistration;
    }
}
