/*
 * Declares the private transfer operations offered to callers: discovery requests sent to a
 * device, a remote discovery between two device and object pairs, and registration of a callback.
 * Implementations may fail any request with a BACnetException.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import java.util.List;

/**
 * Interface for using Private Transfer requests and responses.
 */
public interface PrivateTransferHandler
{
    /**
     * The two overloads differ only in how the request is qualified, by a vendor id or by an
     * object type, and both return object identifiers.
     */
    List<BACnetObjectIdentifier> sendAirflowDiscovery(final BACnetDevice device, short vendorId)
            throws BACnetException;
    List<BACnetObjectIdentifier> sendAirflowDiscovery(final BACnetDevice device, final ObjectType objectType)
            throws BACnetException;

    /**
     * The result is returned as a RemoteDiscoveryResponse, the same type a registered handler
     * receives.
     */
    RemoteDiscoveryResponse sendRemoteAirflowDiscovery(BACnetObjectIdentifier sourceDeviceId,
                                                       BACnetObjectIdentifier sourceObjectId,
                                                       BACnetObjectIdentifier destDeviceId,
                                                       BACnetObjectIdentifier destObjectId,
                                                       boolean discoverAll)
    throws BACnetException;
    /**
     * The handler's handle method is the callback that receives each RemoteDiscoveryResponse.
     */
    void registerRemoteAirflowDiscoveryHandler(RemoteDiscoveryHandler handler);
}
