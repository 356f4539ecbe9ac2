/*
 * Operations to register with a BBMD as a foreign device, to leave it, and to read its
 * foreign-device table; reading defaults to an empty list, so implementations may leave it out.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

import java.util.Collections;
import java.util.List;

public interface FDClientSupplier
{
    void registerAsForeignDevice(BACnetAddress bbmdAddress,int time) throws CommException;
    void deleteForeignDevice(BACnetAddress bbmdAddress) throws CommException;
    default List<ForeignDeviceRegistrationEntry>readForeignDeviceTable(BACnetAddress fromAddress) throws CommException {
        return Collections.emptyList();
    }
}
