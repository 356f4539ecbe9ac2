package com.callazo.green.comm.bacnet.protocol;

import java.util.List;

/**
 * Interface defining methods for manipulating the Virtual MAC Address Table.
 */
public interface BACnetVMACAddressTable
{
    /**
     * Add an entry to the Virtual MAC Address Table.
     */
    String addEntry(BACnetVirtualMACAddress bacnetVirtualMACAddress);

    /**
     * Delete an entry from the Virtual MAC Address Table.
     */
    boolean deleteEntry(BACnetVirtualMACAddress bacnetVirtualMACAddress);

    /**
     * Find the BACnetVirtualMACAddress entry matching the given VMACAddress, waiting up to timeout seconds
     */
    BACnetVirtualMACAddress findVMACAddressEntryByVirtualMACAddress(int virtualMacAddress, int timeout);

    /**
     * Find the BACnetVirtualMACAddress entry matching the given VMACAddress
     */
    BACnetVirtualMACAddress findVMACAddressEntryByVirtualMACAddress(int virtualMacAddress);

    /**
     * Find the BACnetVirtualMACAddress entry matching the given native MAC address
     */
    BACnetVirtualMACAddress findVMACAddressEntryByNativeMACAddress(String nativeMACAddress);

    /**
      * Return a list of all entries in table, sorted by VMAC address.
     */
    List<BACnetVirtualMACAddress> getAllVMACEntries();

    /**
     * Delete all of the entries of the Virtual MAC Address Table.
     */
    void deleteAllVMACAddressEntries();

    /**
     * Returns the size of the VMAC Table
     */
    int getSizeOfVMACTable();
}
