/*
 * Carries out BBMD and foreign-device client requests over BACnet/IPv4: reading and writing a
 * BBMD's broadcast distribution table, reading its foreign device table, and registering with it
 * or deleting a registration. Each request becomes a data-link packet addressed to the BBMD. That
 * packet goes to the BVLC helper with its BVLC function code, and the helper retries, waits for
 * the reply and turns a NAK into an exception. Registering records the BBMD address and
 * time-to-live and schedules a timed event that re-registers once per time-to-live; deleting
 * unschedules it and clears the record. The tunnel methods return or accept raw ASN buffers
 * instead of decoded entries.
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

import java.util.List;

public class BBMDClientSupplierIpv4Impl implements BBMDClientSupplier, FDClientSupplier, TunnelExecutorClientSupplier {

    private static final CJTrace trace = new CJTrace(BBMDClientSupplierIpv4Impl.class);

    /**
     * Used only to read this node's own address when deleting a foreign-device entry.
     */
    private final BACnetDataLinkIP datalink;

    /**
     * Sends every request and waits for its reply; it must be set through setBvlcHelper before any
     * request is made.
     */
    private BVLCHelper bvlcHelper;

    /**
     * Address of the BBMD this node registered with, or null when no registration is recorded; the
     * timed event re-registers with it and registeredAsForeignDevice reports on it.
     */
    private Address fdRegistration = null;

    /**
     * Time-to-live in seconds from the last registerForeignDevice call, reused by every
     * re-registration.
     */
    private int savedFDTimeout;

    public BBMDClientSupplierIpv4Impl(BACnetDataLinkIP datalink) {
        this.datalink = datalink;
    }

    public void setBvlcHelper(BVLCHelper bvlcHelper) {
        this.bvlcHelper = bvlcHelper;
    }

    @Override
    public void writeBBMDTableToAddress(BACnetAddress BBMDaddr, List<BroadcastDistributionEntry> table) throws CommException {
        ASNBuffer buffer = new IPv4BVLCClientEncoderDecoder().encodeBBMDTable(table);
        writeBBMDTable(BBMDaddr, buffer);
    }

    @Override
    public List<BroadcastDistributionEntry> readBBMDTable(BACnetAddress BBMDaddr) throws CommException {
        // The reply is the Read-Broadcast-Distribution-Table-Ack payload, which the IPv4 codec
        // turns into entries.
        ASNBuffer buffer = (ASNBuffer) readBBMDTable_internal(BBMDaddr);
        return new IPv4BVLCClientEncoderDecoder().decodeReadBBMDTable(buffer);
    }

    @Override
    public void registerAsForeignDevice(BACnetAddress address, int timeToLive) throws CommException {
        registerForeignDevice(address, timeToLive);
    }

    @Override
    public void deleteForeignDevice(BACnetAddress address) throws CommException {
        deleteForeignDeviceTableEntry(address);
    }

    @Override
    public List<ForeignDeviceRegistrationEntry> readForeignDeviceTable(BACnetAddress address) throws CommException {
        ASNBuffer buffer = (ASNBuffer) readForeignDeviceTable_internal(address);
        return new IPv4BVLCClientEncoderDecoder().decodeReadForeignDeviceTable(buffer);
    }

    /**
     * Sends BVLC function 2 (Read-Broadcast-Distribution-Table) with no payload and returns the
     * buffer of the reply.
     */
    Buffer readBBMDTable_internal(Address BBMDaddr) throws CommException {
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setDLDestinationAddress(BBMDaddr);
        return bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 2);
    }

    @Override
    public ASNBuffer readBBMDTableForTunnel(Address Dest) throws CommException {
        return (ASNBuffer) readBBMDTable_internal(Dest);
    }

    /**
     * Sends function 1 (Write-Broadcast-Distribution-Table) carrying the encoded table; the reply
     * is only checked for a NAK, which surfaces as BACnetClientException.
     */
    void writeBBMDTable(Address addr, Buffer data) throws CommException {
        //packet is sized to the table data plus room for the header
        BACnetPacket packet = BACnetPacket.createDLPacket(data.getBufferSize() + 10);
        packet.setDLDestinationAddress(addr);
        packet.putBuffer(data);
        bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 1);
    }

    @Override
    public void writeBBMDTableForTunnel(Address dest, ASNBuffer data) throws CommException {
        writeBBMDTable(dest, data);
    }

    /**
     * The saved time-to-live is set before sending so the timed event uses the same value. A NAK
     * is rethrown and nothing is scheduled, but a missing response is ignored, so the address is
     * still kept and re-registration is still scheduled to try again later.
     */
    void registerForeignDevice(Address addr, int timeToLive) throws CommException {
        try {
            savedFDTimeout = timeToLive;
            reregisterForeignDevice(addr, timeToLive);
        } catch (BACnetClientException ex) {
            ex.addInfo("Foreign Device registration failed for " + addr.toString(MediaType.BACNET_IP)
                + ".  Registration timed event will not continue to run.");
            throw ex;
        } catch (CommException e) {
            // No response.  Not much that can be done here
        }
        // The timed event is unscheduled before it is scheduled again, so repeated calls for the
        // same address do not start a second timed event.
        if (fdRegistration == null || !fdRegistration.equals(addr)) {
            // Keeps its own clone rather than the caller's object, so later changes to that object
            // do not move the registration.
            fdRegistration = (Address)addr.clone();
        }
        // timeToLive is in seconds (it is sent as the BVLC time-to-live), as are the delays of
        // the timed event, so the first re-registration comes one time-to-live later, like the rest.
        registerFDRunnable.unschedule();
        registerFDRunnable.schedule(timeToLive);
    }

    /**
     * Re-registers with the stored BBMD each time it fires. Success and no response both
     * reschedule after the saved time-to-live; any other CommException, such as a NAK, is logged
     * and not rescheduled, so re-registration stops while fdRegistration stays set.
     */
    private TimedEvent registerFDRunnable = new TimedEvent() {
        @Override
        public void run() {
            if (fdRegistration != null) {
                int timeToLive = savedFDTimeout;
                try {
                    reregisterForeignDevice(fdRegistration, timeToLive);
                    reschedule(timeToLive);
                } catch (CommNoResponseException ex) {
                    reschedule(timeToLive); //keep retrying while there is no response
                } catch (CommException e) {
                    String info = "Could not register as FD to address " + fdRegistration.toString(MediaType.BACNET_IP);
                    if(trace.general)
                        trace.error(info, e);
                    CommEnvironment.writeBACnetDebugError(info + " Error: " + e.getMessage(), e);
                    e.logError("Foreign Device registration failed for " + fdRegistration.toString(MediaType.BACNET_IP)
                        + ".  Timed event will be stopped");
                }
            }
        }

        @Override
        public String getName() {
            return "Register with Foreign Device " + fdRegistration.toString(MediaType.BACNET_IP);
        }
    };

    /**
     * Sends function 5 (Register-Foreign-Device) with the time-to-live high byte first: 300
     * becomes 0x01 0x2C, and values above 65535 keep only their low 16 bits.
     */
    private void reregisterForeignDevice(Address addr, int timeToLive) throws CommException {
        BACnetPacket frmPkt = BACnetPacket.createDLPacket();
        frmPkt.setDLDestinationAddress(addr);
        //write binary timeToLive out to packet, two bytes, or unsigned 16
        frmPkt.writeByte((byte) (timeToLive >> 8));
        frmPkt.writeByte((byte) timeToLive);

        bvlcHelper.sendBVLCMessageAndWaitWithRetries(frmPkt, (byte) 5);
    }

    /**
     * Sends function 6 (Read-Foreign-Device-Table) with no payload and returns the reply buffer.
     */
    Buffer readForeignDeviceTable_internal(Address addr) throws CommException {
        BACnetPacket frmPkt = BACnetPacket.createDLPacket();
        frmPkt.setDLDestinationAddress(addr);
        return bvlcHelper.sendBVLCMessageAndWaitWithRetries(frmPkt, (byte) 6);
    }

    @Override
    public ASNBuffer readForeignDeviceTableForTunnel(Address addr) throws CommException {
        if (trace.verbose)
            trace.info("readFDTForTunnel: " + Thread.currentThread().getName());
        return (ASNBuffer) readForeignDeviceTable_internal(addr);
    }

    //BVLC-Delete-Foreign-Device-Table-Entry
    void deleteForeignDeviceTableEntry(Address addr) throws CommException {
        // Does nothing unless a registration is recorded; the entry to delete is named by this
        // node's own 6-byte B/IP address (IPv4 address and port), sent with function 8.
        if (fdRegistration != null) {
            //stop the timed event that does the reregistration
            registerFDRunnable.unschedule();
            //six octets of address data are sent
            Buffer data = new Buffer(6);
            byte[] now=datalink.getAddress().getMacAddress();
            data.writeBytes(now,0,6); //just pick our own address

            BACnetPacket packet = BACnetPacket.createDLPacket();
            packet.setDLDestinationAddress(addr);
            packet.putBuffer(data);
            try {
                bvlcHelper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 8);
            } catch (CommException e) {
                if (trace.general)
                    trace.error("Could not remove as FD device " + addr.toString(MediaType.BACNET_IP));

            }
            // Cleared even when the delete got no reply or a NAK, so the local state reads
            // unregistered whatever the BBMD kept.
            fdRegistration = null;
        }
    }

    public boolean registeredAsForeignDevice() {
        return fdRegistration != null;
    }

    public Address getFdRegistration() {
        return fdRegistration;
    }
}
