/*
 * Gives a tunnel executor access to a destination device's BBMD table (read and write) and its
 * foreign device table (read), as raw ASN buffers.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;

public interface TunnelExecutorClientSupplier {
    ASNBuffer readBBMDTableForTunnel(Address dest) throws CommException;
    void writeBBMDTableForTunnel(Address dest, ASNBuffer buf) throws CommException;
    ASNBuffer readForeignDeviceTableForTunnel(Address dest) throws CommException;
}
