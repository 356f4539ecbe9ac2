/*
 * Holds the result of a remote discovery as public final fields: three object identifiers plus a
 * list of object identifiers.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;

import java.util.List;

public class RemoteDiscoveryResponse
{
    public final BACnetObjectIdentifier airSourceDeviceId;
    public final BACnetObjectIdentifier airSourceObjectId;
    public final BACnetObjectIdentifier airFlowDeviceId;
    /**
     * The list is stored as passed, so later changes by whoever holds that list are visible
     * through this field.
     */
    public final List<BACnetObjectIdentifier> objIds;

    public RemoteDiscoveryResponse(BACnetObjectIdentifier airSourceDeviceId,
                                   BACnetObjectIdentifier airSourceObjectId,
                                   BACnetObjectIdentifier airFlowDeviceId,
                                   List<BACnetObjectIdentifier> objIds)
    {
        this.airSourceDeviceId = airSourceDeviceId;
        this.airSourceObjectId = airSourceObjectId;
        this.airFlowDeviceId = airFlowDeviceId;
        this.objIds = objIds;
    }
}
