/*
 * Picks a virtual MAC (VMAC) for the BACnet/IPv6 data link that no other node answers to. It
 * broadcasts a BVLC Address-Resolution for the current random VMAC. While some node replies with
 * an Address-Resolution-ACK carrying that same VMAC, it generates a new random VMAC, stores it on
 * the data link and asks again. No reply, or a bad one, ends the search with the current VMAC
 * kept.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJTrace;

import java.util.Arrays;

public class BVLCAddressResolutionWorker {

    private static final CJTrace trace = new CJTrace(BVLCAddressResolutionWorker.class);

    private static final int ADDRESS_RESOLUTION_ACK_SOURCE_VMAC_INDEX = 4;

    private BACnetDataLinkIPv6 bacnetDataLinkIPv6;
    private BVLCHelper bvlcHelper;
    private BACnetDataLinkIPv6.VirtualMACAddress randomVMACAddress;

    BVLCAddressResolutionWorker(BACnetDataLinkIPv6 bacnetDataLinkIPv6, BVLCHelper helper) {
        this.bacnetDataLinkIPv6 = bacnetDataLinkIPv6;
        this.bvlcHelper = helper;
    }

    public void resolve() {
        boolean sameVMACFound = false;
        // The pending flag stays set for the whole search and is cleared once the loop ends.
        bacnetDataLinkIPv6.setPendingAddressResolution(true);     //should change to from dataLink perspective
        randomVMACAddress = bacnetDataLinkIPv6.getMyRandomVMACAddress();
        do {
            try {
                Buffer response =
                    broadcastAddressResolution(randomVMACAddress);
                if (trace.detail)
                    trace.info("Result from Address Resolution: " + response);
                sameVMACFound = false;

                // Only a 10-byte reply is inspected; a null reply or any other length leaves
                // sameVMACFound false and ends the loop.
                if (!((response == null) ||
                    (response.getLength() != 10))) {
                    response.setReadCursor(0);
                    //Check whether it is a BVLC-Address-Resolution-ACK
                    if (response.peekLocation(1) == 5) { //5=BVLC-Address-Resolution-ACK
                        // Reads the responder's 3-byte source VMAC, which follows the 4-byte header
                        // (readBytes takes the count, then the position), and compares it with ours.
                        byte[] sourceVMACB = response.readBytes(3, 4);
                        if (Arrays.equals(randomVMACAddress.getVMACAddress(), sourceVMACB)) {
                            sameVMACFound = true;
                            String infoStr = " Found same random VMAC Address Resolution response! Try another random instance.";
                            if (trace.detail)
                                trace.info(infoStr);
                            randomVMACAddress = bacnetDataLinkIPv6.generateRandomVMACAddress();
                            bacnetDataLinkIPv6.updateMyVMACAddress(randomVMACAddress);
                        }
                    }
                }
            } catch (CommNoResponseException ex) {
                sameVMACFound = false;
                String infoStr = (" BVLC-AR No Response for  random VMAC: " + randomVMACAddress.getIntVMACAddress());
                if (trace.detail)
                    trace.info(infoStr);
            } catch (CommException e) {
                sameVMACFound = false;
                String infoStr = (" BVLC-AR Bad Response for  random VMAC: " + randomVMACAddress.getIntVMACAddress());
                if (trace.detail)
                    trace.info(infoStr);
            }
        }
        while (sameVMACFound);
        bacnetDataLinkIPv6.setPendingAddressResolution(false);
    }

    /**
     * Broadcasts function 3 (Address-Resolution) to the global broadcast network 65535 with the
     * candidate VMAC as source. The helper waits for a reply with function 5, because the
     * answering node's address is not known beforehand.
     */
    public Buffer broadcastAddressResolution(BACnetDataLinkIPv6.VirtualMACAddress randomVMACAddress) throws CommException {
        BACnetPacket localPacket = BACnetPacket.createDLPacket();
        localPacket.setBroadcast(true);
        localPacket.setDLDestinationAddress(new BACnetAddress(65535, (byte[]) null));
        localPacket.setOutgoing_pkt(true);
        bacnetDataLinkIPv6.setSourceVMACAddressIntoPacket(randomVMACAddress.getVMACAddress(), localPacket);
        return bvlcHelper.sendBVLCMessageAndWaitWithRetries(localPacket, (byte) 3);
    }

}
