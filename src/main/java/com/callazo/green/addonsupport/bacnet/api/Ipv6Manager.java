package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.NoDeviceCommunicationException;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;

import java.util.List;

/**
 * Resolves logical addresses of source devices to entries in the VMAC table of one data link.
 */
public interface Ipv6Manager {
    /** VMAC resolution. return a pointer into the vmac table on success
     * @param logicalAddress - address of the source device
     * @return an integer associated with the matching entry in the VMAC table
     * @throws NoDeviceCommunicationException if there's no matching entry in the table
     */
    int virtualAddressResolution(byte[] logicalAddress) throws NoDeviceCommunicationException;

    /** get the VMAC table
     * @return list of entries in the VMAC table
     */
    List<BACnetVmacEntry> getVMacTableEntries();
}
