/*
 * Helper over the IPv6 datalink that maps a native address to a virtual MAC address and exposes
 * the datalink's VMAC table entries.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetBVLCSender;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.List;

public class Ipv6ClientHelper {
    private static final CJTrace trace = new CJTrace(Ipv6ClientHelper.class);
    private final BACnetBVLCSender bvlcSender;
    private final BACnetDataLinkIPv6 bacnetDataLinkIPv6;

    public Ipv6ClientHelper(BACnetDataLinkIPv6 bacnetDataLinkIPv6) {
        bvlcSender = bacnetDataLinkIPv6;
        this.bacnetDataLinkIPv6 = bacnetDataLinkIPv6;
    }

    /**
     * Sends a unicast BVLC message to the raw address and waits for a reply. It then looks the
     * address up in the VMAC table by its string form and returns that entry's virtual MAC. The
     * reply buffer is only checked for null, never read, so the mapping comes from the table
     * alone. Returns 0 when there is no reply or no matching entry.
     */
    public int virtualAddressResolution(byte[] raw_address) throws CommException {
        BACnetPacket packet = new BACnetPacket();
        packet.setBroadcast(false);
        packet.setDLDestinationAddress(new Address(raw_address, null));
        
        // 3 retries, 1000 ms apart
        BVLCHelper helper = new BVLCHelper(bvlcSender, 3, 1000);
        // A null result skips the table lookup and falls through to return 0.
        Buffer result = helper.sendBVLCMessageAndWaitWithRetries(packet, (byte) 6);//waiting for result
        if (trace.detail) trace.info("Result from Virtual Address Resolution: " + result);
        if (result != null ) {
            String str_raw_addr = CJIO.byteArrayToString(raw_address);
            if (trace.detail) {
                trace.info("VMAC table size: " + bacnetDataLinkIPv6.getMyBACnetVMACTable().getSizeOfVMACTable());
                trace.info("Looking for: " + str_raw_addr);
            }
            BACnetVirtualMACAddress vmacaddress = bacnetDataLinkIPv6.getMyBACnetVMACTable().findVMACAddressEntryByNativeMACAddress(str_raw_addr);
            if (vmacaddress != null) {
                return vmacaddress.getVirtualMACAddress();
            }
        }
        return 0;
    }

    /**
     * Reads straight from the datalink's VMAC table on each call.
     */
    public List<BACnetVirtualMACAddress> getVMACEntries() {
        return this.bacnetDataLinkIPv6.getMyBACnetVMACTable().getAllVMACEntries();
    }
}
