package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

import java.util.List;

/**
 *  BBMDClientSupplier supplies methods for a BACnet Broadcast Management Device client
 *  to read/write the BBMD table of a device at a given address
 *
 */
public interface BBMDClientSupplier {

    /**
     * Writes a BBMD table to the network for the passed in address.
     * @param targetAddress - the BACnet address to send the broadcast table to.
     * @param entries - A list of the broadcast distribution entries table entries to be broadcast.
     * @throws CommException - if the table could not be written.
     */
    void writeBBMDTableToAddress(BACnetAddress targetAddress, List<BroadcastDistributionEntry> entries) throws CommException;

    /**
     * reads a BBMD table from the network for the passed in address. Throws CommException if it has problems.
     * @return - a list of the Broadcast table entries that were in the table at the time.
     * @param bbmdAddress - the address of the BBMD to read the table from.
     * @throws CommException - if the table could not be read.
     */
    List<BroadcastDistributionEntry> readBBMDTable(BACnetAddress bbmdAddress) throws CommException;
}
