package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Class for the Virtual MAC Address Table for BACnet.
 */
public class BACnetVMACAddressTableImpl implements BACnetVMACAddressTable
{
    private static final CJTrace trace = new CJTrace(BACnetVMACAddressTableImpl.class);
    /**
     * Upper bound on table size. New VMAC keys, and also refreshes, are ignored once the table
     * reaches it.
     */
    public static final int MAX_VMAC_ENTRIES = 500;
    // These are the entries in the Virtual MAC Address table.
    // Key is the VMAC Address
    // Value is the native MAC address in string form.
    private final Map<Integer, String> vmacTable =
        new TreeMap<>();

    /**
     * Add an entry to the Virtual MAC Address Table.
     */
    @Override
    public String addEntry(BACnetVirtualMACAddress bacnetVirtualMACAddress)
    {
        String previousEntry = null;
        // The native address is kept as a string key so that matching can use equals on values.
        String nativeAddressAsString = CJIO.byteArrayToString(bacnetVirtualMACAddress.getNativeMACAddress());
        // Null native addresses and VMAC 0 are rejected, so 0 can serve as the "no existing key"
        // marker below.
        if ((bacnetVirtualMACAddress.getNativeMACAddress() == null) || (bacnetVirtualMACAddress.getVirtualMACAddress() == 0)) {
            return previousEntry;
        }
        // Don't create/add any more entries if we're at our self imposed limit.
        if (vmacTable.size() < MAX_VMAC_ENTRIES) {
            synchronized(this) {
                // Look for an existing entry holding this native MAC address so that
                // the native address doesn't end up mapped to two VMAC addresses.
                Optional<Map.Entry<Integer, String>> existingValue = vmacTable.entrySet().stream()
                        .filter(e -> e.getValue().equals(nativeAddressAsString))
                         .findAny();
                int existingKey = 0;
                if (existingValue.isPresent()) {
                    existingKey = existingValue.get().getKey();
                }

                // Skips the write when this native address is already mapped to the same VMAC. The
                // notify below still wakes waiters.
                if (!(existingValue.isPresent())  || (existingKey != bacnetVirtualMACAddress.getVirtualMACAddress())) {
                    // put returns the old native address for this VMAC, or null if the VMAC was
                    // new.
                    previousEntry = vmacTable.put(bacnetVirtualMACAddress.getVirtualMACAddress(),
                            nativeAddressAsString);
                    if (trace.on) {
                        trace.info("VMAC Table: Added    VMAC Address: " + bacnetVirtualMACAddress.getVirtualMACAddress() +
                                " Native Address: " + nativeAddressAsString);
                    }
                    if (previousEntry == null) { // new entry, may need to delete prior orphaned entry
                        if (existingKey != 0) {
                            // Removes the old VMAC that held this native address, so each native
                            // address maps to only one VMAC. The two-argument remove deletes only
                            // if the value still matches.
                            vmacTable.remove(existingKey, nativeAddressAsString);
                        }
                        if (trace.verbose) {
                            trace.info("Added a VMAC entry for " + bacnetVirtualMACAddress.getVirtualMACAddress());
                        }
                    } else if (!previousEntry.equals(nativeAddressAsString)) {
                        if (existingKey != 0) {
                            vmacTable.remove(existingKey, nativeAddressAsString);
                        }
                        // There was an entry already associated with this VMAC, so
                        // it's being replaced by the new entry.
                        if (trace.verbose) {
                            trace.info("Replaced a VMAC entry for " + bacnetVirtualMACAddress.getVirtualMACAddress());
                        }
                    } else {  // entry already existed, same key & value
                        // The same pair written again reports null, like a new entry. Only a true
                        // replacement returns the old native address.
                        previousEntry = null;  // set return code to null so it indicated the entry was refreshed
                    }

                }
                // Wakes one thread blocked in the timed lookup so it checks again at once.
                notify();
            }
        }
        return previousEntry;
    }

    @Override
    public boolean deleteEntry(BACnetVirtualMACAddress bacnetVirtualMACAddress) {
        synchronized(this) {
            int virtualMACAddress = bacnetVirtualMACAddress.getVirtualMACAddress();
            String removedEntry = vmacTable.remove(virtualMACAddress);
            if (removedEntry != null) {
                if (trace.detail) {
                    trace.info("Deleted a VMAC entry for " + virtualMACAddress);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public BACnetVirtualMACAddress findVMACAddressEntryByVirtualMACAddress(int virtualMacAddress, int timeout) {
        BACnetVirtualMACAddress bacnetVirtualMACAddress = null;
        int count = 0;
        synchronized(this) {
            bacnetVirtualMACAddress = findVMACAddressEntryByVirtualMACAddress(virtualMacAddress);
            // Non-short-circuit & is harmless here, since both operands are plain reads. Timeout
            // counts retries of about one second each.
            while ((bacnetVirtualMACAddress == null) & (count < timeout)) {
                try {
                    // wait releases the monitor, so addEntry can take it and notify this thread.
                    wait(1000);  // wait a second at a time
                } catch (InterruptedException e) {
                    // Ignored; the loop ends once the timeout count is reached.
                }
                // An interrupt still counts as one retry, so the loop always ends after timeout
                // passes.
                bacnetVirtualMACAddress = findVMACAddressEntryByVirtualMACAddress(virtualMacAddress);
                count++;
            }
        }
        return bacnetVirtualMACAddress;
    }

    @Override
    public BACnetVirtualMACAddress findVMACAddressEntryByVirtualMACAddress(int virtualMacAddress){
        BACnetVirtualMACAddress vmacEntry = null;
        synchronized(this) {
            String nativeMACAddressStr = vmacTable.get(virtualMacAddress);
            if (nativeMACAddressStr != null) {
                vmacEntry = new BACnetVirtualMACAddress(virtualMacAddress, CJIO.stringToByteArray(nativeMACAddressStr));
            }
        }
        return vmacEntry;
    }

    @Override
    public BACnetVirtualMACAddress findVMACAddressEntryByNativeMACAddress(String nativeMACAddress) {
        Map.Entry<Integer, String> theEntry = null;
        // Read under the lock, since the TreeMap is not thread-safe against concurrent addEntry calls.
        synchronized(this) {
            if (vmacTable.containsValue(nativeMACAddress)) {
                theEntry = vmacTable.entrySet().stream()
                        .filter(vmacEntry -> vmacEntry.getValue().equals(nativeMACAddress))
                        .findAny()
                        .get();
            }
            if (theEntry != null) {
                return new BACnetVirtualMACAddress(theEntry.getKey(), CJIO.stringToByteArray(theEntry.getValue()));
            }
        }
        return null;
    }

    /**
     * Delete all of the entries of the Virtual MAC Address Table.
     */
    @Override
    public void deleteAllVMACAddressEntries()
    {
        // Not synchronized, unlike the other mutators.
        vmacTable.clear();
    }

    @Override
    public int getSizeOfVMACTable() {
        return vmacTable.size();
    }

    @Override
    public List<BACnetVirtualMACAddress> getAllVMACEntries()
    {
        List<BACnetVirtualMACAddress> list;
        synchronized(this) {
            list = new ArrayList<BACnetVirtualMACAddress>(vmacTable.size());

            for (int theKey : vmacTable.keySet()) {
                // Returns fresh objects in ascending VMAC order, because a TreeMap iterates its
                // keys sorted.
                BACnetVirtualMACAddress bacnetVirtualMACAddress = new BACnetVirtualMACAddress(theKey, CJIO.stringToByteArray(vmacTable.get(theKey)));
                list.add(bacnetVirtualMACAddress);
            }
        }
        return list;
    }
}
