package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

/**
 * Service calls shared by the field connections that do not belong to one protocol helper.
 */
public class ServiceUtility
{
    /**
     * Reads the system status of a device through the client service of its connection.
     *
     * @param service the client service of the connection
     * @param devid the device the request goes to ("DEV:1234")
     * @param objid the device object read; empty or null means the device's own object, "8:-1"
     * the wildcard device object (for a device whose instance is not yet known)
     * @param waitTime how long to wait for the answer
     * @return the system status (BACnetDeviceStatus: 0 operational, 1 operational read-only,
     * 2 download required, 3 download in progress, 4 non-operational, 5 backup in progress)
     * @throws CJException when the device does not answer or answers with an error
     */
    public static int checkSystemStatus(Service service, String devid, String objid, TuningParameter waitTime) throws CJException
    {
        // An empty or null objid reads the device's own object, so devid then names both the
        // target and the object read.
        String object = objid == null || objid.length() == 0 ? devid : objid;
        ASNBuffer buffer = BACnetServiceUtility.readProperty(service, waitTime, devid, object, BACnet.PROPID_SYSTEM_STATUS, -1);
        // A missing reply becomes an error, so callers never get a status from an empty answer.
        if (buffer == null)
            throw new CJException("No system status returned by " + devid);
        // The value must be an application tagged Enumerated; any other tag is rejected by the
        // decoder.
        return buffer.decodeEnumerated(-1);
    }
}
