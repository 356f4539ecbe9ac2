package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

import java.util.List;

/**
 * A BBMD supplier whose operations are carried through a router chosen with setTunnelRouter.
 */
public interface BBMDTunnelSupplier extends BBMDClientSupplier {

    /**
     * Sets the router that will be used to tunnel subsequent BBMD operations.
     *
     * @param router The router used to tunnel.
     */
    void setTunnelRouter(BACnetAddress router);

    List<ForeignDeviceRegistrationEntry> readForeignDeviceTable(BACnetAddress address) throws CommException;
}
