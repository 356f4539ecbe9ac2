package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Maintain BBMD foreign device registration table
 */

public class ForeignDeviceRegistrationTable
{
    private static final int MAX_FDT_TABLE_SIZE = 500;
    private List<ForeignDeviceRegistrationEntry> fdt = new ArrayList<ForeignDeviceRegistrationEntry>();

    /**
     * Remove all entries from table
     */
    public void removeAllEntries()
    {
        // Empties the table, the same as clear().
        fdt.removeAll(fdt);
    }

    /**
     * Return an ordered list of the Foreign Device Table
     * @return List of ForeignDeviceRegistrationEntry objects
     */
    public List<ForeignDeviceRegistrationEntry> getEntries()
    {
        // Returns the live list, not a copy, so callers see later changes to it.
        updateTableForTimeout();
        return fdt;
    }

    /**
     * Delete the expired entries from the front of the table
     */
    private void updateTableForTimeout()
    {
        // Relies on the list being sorted by remaining TTL. It stops at the first live entry, so
        // expired entries behind an unexpired one stay until a later sort moves them to the front.
        if (fdt.size() != 0) {
            ListIterator<ForeignDeviceRegistrationEntry> iterator = fdt.listIterator();
            while (iterator.hasNext()) {
                ForeignDeviceRegistrationEntry entry = iterator.next();
                long remTime = entry.getRemainingTimeToLive();
                if (remTime <= 0)
                    iterator.remove();
                else
                    break;
            }
        }
    }

    /**
     * Adds a registration for the given address, or replaces the existing entry for that address so its
     * time-to-live is reset. A new entry is only added while the table holds fewer than MAX_FDT_TABLE_SIZE
     * entries. Afterwards the table is sorted by remaining time-to-live.
     *
     * @param addressAndPort FD's IP address and port
     * @param timeToLive Time in seconds to stay in the FDT table
     * @return true if successful else false
     */
    protected boolean add(byte[] addressAndPort, long timeToLive)
    {
        boolean alreadyInList = false;
        boolean successfullAdd = true;

        updateTableForTimeout();

        // Check for IP address and port in list.
        ForeignDeviceRegistrationEntry newEntry = new ForeignDeviceRegistrationEntry(addressAndPort, timeToLive);
        ListIterator<ForeignDeviceRegistrationEntry> iterator = fdt.listIterator();
        while (iterator.hasNext()) {
            ForeignDeviceRegistrationEntry next = iterator.next();
            if (Arrays.equals(next.addressAndPort, newEntry.addressAndPort)) {
                iterator.set(newEntry);
                alreadyInList = true;
                break;
            }
        }

        // If not there and room in list then add.
        if (!alreadyInList) {
            // A full table rejects only new addresses; refreshing an existing one always succeeds.
            if (fdt.size() < MAX_FDT_TABLE_SIZE)  // if not too many then add to list
                fdt.add(newEntry);
            else
                successfullAdd = false;
        }

        // Now sort the table by remaining time.
        Collections.sort(fdt, new SortByTimeout());

        return successfullAdd;
    }

    /**
     * Appends without the duplicate check, size limit or sort, so the expiry order is only
     * restored by the next add.
     */
    public void createEntry(ForeignDeviceRegistrationEntry entry)
    {
        fdt.add(entry);
    }

    /**
     * Reads the 2-octet time-to-live from the register request and adds or refreshes the registration
     * for the given address.
     *
     * @param addressAndPort IP address and port of the FD
     * @param packet BACnet packet of the register request.
     * @return true if add successful else false
     * @throws CommException
     */
    public boolean addEntry(byte[] addressAndPort, Packet packet) throws CommException
    {
        Buffer FDTDataBuffer = packet.getBuffer();
        // Reads the TTL as an unsigned big-endian 16-bit value, 0..65535.
        long timeToLive = FDTDataBuffer.readUnsBytesIntoLong(2, Buffer.Endian.Big);
        return add(addressAndPort, timeToLive);
    }

    /**
     * removeEntry removes the entry in the foreign device table that matches the address and port.
     *
     * @param ipAddressAndPort IP address and port of entry to delete
     * @return true if entry removed or false if not found
     */
    public boolean removeEntry(byte[] ipAddressAndPort)
    {
        updateTableForTimeout();
        ForeignDeviceRegistrationEntry foundEntry = searchForEntry(ipAddressAndPort);
        if (foundEntry != null) {
            fdt.remove(foundEntry);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Search for an entry with the given deviceIP and port
     * @param ipAddressAndPort byte array the IPV6 address and port
     * @return matching table entry, and null if not found
     */
    private ForeignDeviceRegistrationEntry searchForEntry(byte[] ipAddressAndPort)
    {
        ForeignDeviceRegistrationEntry foundEntry = fdt.stream()
                .filter(item -> Arrays.equals(item.addressAndPort, ipAddressAndPort))
                .findFirst()
                .orElse(null);
        return foundEntry;
    }

    /**
     * Search to see if address and port are in table.
     * @param ipAddressAndPort byte array of ip address and port
     * @return true if in table else false
     */
    public boolean isAddressInTable(byte[] ipAddressAndPort)
    {
        updateTableForTimeout();
        return searchForEntry(ipAddressAndPort) != null;
    }


    /**
     * Orders entries by remaining seconds, ascending; entries with equal time compare as equal.
     */
    class SortByTimeout implements Comparator<ForeignDeviceRegistrationEntry>
    {
        @Override
        public int compare(ForeignDeviceRegistrationEntry a, ForeignDeviceRegistrationEntry b)
        {
            long aTime = a.getRemainingTimeToLive();
            long bTime = b.getRemainingTimeToLive();
            if (aTime > bTime)
                return 1;
            else if (aTime < bTime)
                return -1;
            else
                return 0;
        }
    }
}
