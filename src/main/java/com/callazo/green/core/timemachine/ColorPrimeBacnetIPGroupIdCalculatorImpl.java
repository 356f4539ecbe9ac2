package com.callazo.green.core.timemachine;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.utility.MediaTypeUtility;

/**
 * Implementation of the group id calculator that can be used for group
 * id assignment when the cache device is on a BACnet IP network.
 *
 * The group id is the path of the hardware node directly below the fast (IP)
 * network that the cache device is on.
 */
public class ColorPrimeBacnetIPGroupIdCalculatorImpl implements ColorPrimeGroupIdCalculator<String>
{
    private static final CJTrace trace = new CJTrace(ColorPrimeBacnetIPGroupIdCalculatorImpl.class);

    private static final String doNotProcessIndicator = "_IGNORE_";
    private static final String NO_FAST_NET=   "NOFASTNET_";


    @Override
    public String determineGroupId(String colorCacheDeviceId)
    {
        // Starts as the bare do-not-process prefix so that a database failure before any group id
        // is computed still yields an id that callers skip.
        String groupId = doNotProcessIndicator;
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreNode colorCacheDeviceNode = DeviceAndObjectCache.findDeviceNode(session, colorCacheDeviceId);
            CoreNode anyFastNetwork;
            try
            {
                anyFastNetwork = findFastNetwork(colorCacheDeviceNode);
                // findFastNetwork either returns a CoreNetwork or throws, so this branch guards
                // against a non-network node passing the category check.
                if (!(anyFastNetwork instanceof CoreNetwork))
                {
                    // Suffixing the device path keeps each unresolvable device's id distinct while
                    // the shared prefix still marks it as one to skip.
                    groupId = doNotProcessIndicator +  NO_FAST_NET +colorCacheDeviceNode.getPath();
                    CJProduct.logFault("Failed to find IP network for [" + colorCacheDeviceId + "]. Using [" + groupId + "].");
                    return groupId;
                }
            }
            catch (CoreDatabaseException e)
            {
                // A missing fast network is traced rather than logged as a fault, unlike the
                // non-network case above.
                groupId = doNotProcessIndicator + NO_FAST_NET + colorCacheDeviceNode.getPath();
                if (trace.general)
                {
                    trace.info("Failed to find IP network for [" + colorCacheDeviceId + "]. Using [" + groupId + "].", e);
                }
                return groupId;
            }

            // is the parent the actual device or is there some add hoc network between the device and the actual network
            // we need to determine that..
            if (!colorCacheDeviceNode.getParent().equals(anyFastNetwork))
            {
                // the parent is not directly connected..
                // figure out the network under the device that is connected to the identified IP network
                // and use it to determine the slave device
                CoreNode topMostColorCacheDeviceNode = null; // this is the hardware object node directly below the chosen network (may be the device or the connection for the device)
                // Walks up from the parent until it reaches the node whose parent is the chosen
                // network; that node is the hardware object the group id is taken from.
                for (CoreNode connectionNode = colorCacheDeviceNode.getParent(); connectionNode != null; connectionNode = connectionNode.getParent())
                {
                    // this will be the connection object directly attached to the chosen fast network
                    if (connectionNode.getParent() != null && connectionNode.getParent().equals(anyFastNetwork))
                    {
                        topMostColorCacheDeviceNode = connectionNode;
                        break;
                    }
                }

                // Reached when the walk runs past the root without meeting the fast network.
                if (topMostColorCacheDeviceNode == null)
                {
                    groupId = doNotProcessIndicator +  NO_FAST_NET +colorCacheDeviceNode.getPath();
                    CJProduct.logFault("Failed to find expected IP network for [" + colorCacheDeviceId + "]. Using [" + groupId + "].");
                    return groupId;
                }
                // we should now have the connection point node, regardless of
                // whether the parent connection was instantiated or an add hoc connection set up

                groupId = determineGroupIdHelper(anyFastNetwork, topMostColorCacheDeviceNode);
                return groupId;
            }
            // The device hangs directly off the fast network, so the device itself serves as the
            // group id source.
            groupId = determineGroupIdHelper(anyFastNetwork, colorCacheDeviceNode);
            return groupId;

        }
        catch (CoreDatabaseException e)
        {
            // The id reported here is whatever was set before the failure, which is the bare
            // prefix when the session or device lookup fails.
            CJProduct.logFault("Failed to determine group ID for [" + colorCacheDeviceId + "]. Using [" + groupId + "].", e);
        }
        return groupId;
    }

    /**
     * Returns the node's path as the group id when its connection point uses a fast or CMnet IP
     * connection, otherwise a do-not-process id.
     */
    private String determineGroupIdHelper(CoreNode anyFastNetwork, CoreNode colorCacheDeviceNode)
    {
        String groupId;
        try
        {
            CoreNetwork connectionPoint = colorCacheDeviceNode.findMyConnectionPoint();
            // see if we can find the physical connection of this network
            ConnectionType connType = Connection.getConnectionType(ConnectionManager.getConnectionNode(connectionPoint));

            // at this point we know that we should have an IP based connection

            if (connType.isFast() || connType == ConnectionType.CMNET_IP)
            {
                // NB: if this is an IP network, then we don't need to worry about recognizing it at the
                // point of the charts network and the fast network. Various schemes could result in
                // it hanging directly off of the IP network, an added network object under the fast network
                // or an add hoc network

                // we have a network that we may want to process

                // we currently use the id of the colorCacheDevice as the group id as all colorCacheDevices
                // should be independent of each other.
                groupId = colorCacheDeviceNode.getPath();
            }
            else// there should not be any other kinds of connections (Direct, Optical etc) hanging off of coach or anet
            {
                groupId = expectedConnectionFailure(colorCacheDeviceNode, anyFastNetwork);
            }
        }
        catch (CJException connEx)
        {
            // A failure to resolve the connection is treated the same as an unexpected connection
            // type.
            groupId = expectedConnectionFailure(colorCacheDeviceNode, anyFastNetwork);
        }
        return groupId;
    }

    /**
     * Builds a do-not-process id tagged as having no IP connection, for example the prefix
     * followed by "NOIPCONN_" and the node path.
     */
    private String expectedConnectionFailure(CoreNode colorCacheDeviceNode, CoreNode anyFastNetwork)
    {
        String groupId;
        groupId = doNotProcessIndicator + "NOIPCONN_" + colorCacheDeviceNode.getPath();
        trace.error("Failed to find expected connection for [" + anyFastNetwork + "]. Using [" + groupId + "].");
        return groupId;
    }

    /**
     * Return the prefix of group ids that are not to be processed.
     * @return the do-not-process prefix
     */
    @Override
    public String getDoNotProcessIndicator()
    {
        return doNotProcessIndicator;
    }

    /**
     * Find and return the network above this colorCacheDevice node that the group id for these devices will be computed.
     * This returns networks with fast network media, or CMnet networks whose parent is of node type 105.
     *
     * @param colorCacheDeviceNode the target color cache device
     * @return The network that the group id should be derived from.
     * @throws CoreNotFoundException if no such network is found for the device
     */
    private CoreNode findFastNetwork(CoreNode colorCacheDeviceNode) throws CoreNotFoundException
    {
        // Starts at the device node itself, so a device that is in the network category is checked
        // before its ancestors.
        for (CoreNode node = colorCacheDeviceNode; node != null; node = node.getParent())
        {
            // Only nodes in this category are cast to CoreNetwork below; the cast depends on that.
            if (node.isInCategory(32768))
            {
                MediaType mediaType = ((CoreNetwork) node).getMediaType();
                if (MediaTypeUtility.isFastMediaType(mediaType))
                {
                    return node;
                }
                else if (mediaType == MediaType.CMNET && node.getParent().getNodeType() == 105)
                {
                    return node;
                }
            }
        }

        throw new CoreNotFoundException("No fast network found for " + colorCacheDeviceNode);
    }
}
