/*
 * Static helpers that point an Rnet connection at a device's network number and MAC, clear that
 * destination, or ask the connection for its Rnet host. Each device-based overload finds the
 * device's connection point and gets its Connection from ConnectionManager. It then calls the
 * connection-based form, which rejects any connection that is not a BACnetRnetConnection.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

public class RnetUtility
{
    private static final CJTrace trace = new CJTrace(RnetUtility.class);

    public static int getNetwork(CoreNode device) throws CoreNotFoundException
    {
        // The cast assumes the node's network is a CoreNetwork; anything else fails with
        // ClassCastException.
        CoreNetwork netNode = (CoreNetwork)device.findMyNetwork();
        return netNode.getNetworkNumber();
    }

    public static byte[] getMac(CoreNode device) throws CJException
    {
        CoreNetwork netNode = (CoreNetwork)device.findMyNetwork();
        MediaType mediaType = netNode.getMediaType();
        // The MAC string comes from the enclosing device node, while the media type comes from its
        // network; the two together decide how the string is parsed.
        String macString = device.findMyDevice().getAttribute(CoreNodeConstants.MAC_ADDRESS);

        // A dynamic-address marker holds no fixed MAC, so it is refused with a CJException instead
        // of being parsed.
        if (!DynamicBindingUtility.isDynamicAddressMarker(macString))
            return CJCommUtility.parseMacAddressString(macString,mediaType, 47808);
        else
            throw new CJException("Connection mac cannot use dynamic binding.");
    }

    public static void rnetHere(Connection connection, int network, byte[] mac, boolean ignoreRealAddress) throws CJException
    {
        // The type check runs before the cast, so other connection types get a clear CJException
        // rather than a ClassCastException.
        if (!(connection instanceof BACnetRnetConnection))
            throw new CJException("Connection point must be Rnet.");

        ((BACnetRnetConnection)connection).setDestination(network, mac, ignoreRealAddress);
    }

    public static void rnetHere(CoreNode device, boolean ignoreRealAddress) throws CJException
    {
        // Nodes outside category 4352 are rejected before any lookup is done.
        if (! device.isInCategory(4352))
            throw new CJException("Given node must be a device");

        CoreNetwork connPoint = device.findMyConnectionPoint();
        Connection connection = ConnectionManager.getConnection(connPoint);
        int network = getNetwork(device);
        byte[] mac  = getMac(device);
        // Network and MAC are both resolved before the connection is touched, so a bad or dynamic
        // MAC leaves the current destination unchanged.
        rnetHere(connection, network, mac, ignoreRealAddress);
    }

    /**
     * Clearing sets the destination to network -1, no MAC and a false ignore flag.
     */
    public static void rnetClear(Connection connection) throws CJException
    {
        if (!(connection instanceof BACnetRnetConnection))
            throw new CJException("Connection point must be Rnet.");

        ((BACnetRnetConnection)connection).setDestination(-1, null, false);
    }

    public static void rnetClear(CoreNode device) throws CJException
    {
        CoreNetwork connPoint = device.findMyConnectionPoint();
        Connection connection = ConnectionManager.getConnection(connPoint);
        rnetClear(connection);
    }

    /**
     * A fixed wait of 10000 shared by every synchronous Rnet host request.
     */
    private static final TuningProperty timeout = new TuningProperty(10000);
    public static RnetHost rnetHost(Connection connection) throws CJException
    {
        if (! (connection instanceof BACnetRnetConnection))
            throw new CJException("Connection point must be Rnet.");

        // The request carries no payload; its answer is read back from the request object after
        // the synchronous call.
        final BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_RNET_HOST_ID,
                                                   20,null,null);
        // On a connection that is not connected, no request is sent and the caller gets a
        // CJException.
        if (connection.getState()== Connection.CONNECTED)
        {
            connection.getClientService().doSyncRequest(request, timeout);
            if (trace.general) trace.info("Asking RnetHost Id");
            // A result of any other type fails here with ClassCastException.
            return (RnetHost)request.getResults();
        }
        else
            throw new CJException("Can't ask RnetHost Id: Connection is disconnected.");
    }

    public static RnetHost rnetHost(CoreNode device) throws CJException
    {
        CoreNetwork connPoint = device.findMyConnectionPoint();
        Connection connection = ConnectionManager.getConnection(connPoint);

        return rnetHost(connection);
    }
}
