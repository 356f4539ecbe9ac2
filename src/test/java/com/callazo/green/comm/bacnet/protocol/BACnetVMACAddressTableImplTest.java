/*
 * Fills the table with two VMACs for two native addresses, then rebinds the first native address
 * to VMAC 2. The test expects VMAC 1 to be gone, the native address to resolve to 2, and a single
 * entry to remain.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The virtual MAC table keeps each native address under one VMAC.
 */
class BACnetVMACAddressTableImplTest
{
    @Test
    void nativeAddressMovedToAVmacHoldingAnotherLeavesItsOldVmac()
    {
        byte[] first = {10, 0, 0, 1, (byte) 0xBA, (byte) 0xC0};
        byte[] second = {10, 0, 0, 2, (byte) 0xBA, (byte) 0xC0};
        BACnetVMACAddressTableImpl table = new BACnetVMACAddressTableImpl();
        table.addEntry(new BACnetVirtualMACAddress(1, first));
        table.addEntry(new BACnetVirtualMACAddress(2, second));

        // VMAC 2 already holds the second address, so this add both replaces that entry and
        // removes the first address's earlier entry under VMAC 1.
        table.addEntry(new BACnetVirtualMACAddress(2, first));

        assertNull(table.findVMACAddressEntryByVirtualMACAddress(1));
        assertEquals(2, table.findVMACAddressEntryByNativeMACAddress(CJIO.byteArrayToString(first)).getVirtualMACAddress());
        assertEquals(1, table.getSizeOfVMACTable());
    }
}
