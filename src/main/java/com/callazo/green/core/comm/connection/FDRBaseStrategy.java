/*
 * Base for foreign-device registration strategies. It implements BroadcastStrategy with empty
 * setup, register and unregister and null address and host name, so subclasses override only what
 * they need. It provides a BBMD helper factory over the connection's protocol. getValidAddress
 * checks that a chosen node may act as the BBMD before returning its MAC address, doing its
 * connection and address lookups through a replaceable BroadcastStrategyHelper.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.bbmd.BBMDHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

public class FDRBaseStrategy implements BroadcastStrategy
{
    private static final CJTrace trace = new CJTrace(FDRBaseStrategy.class);
    public static final String FDR_PRIMARY_REFNNAME = "register_with_device";
    public static final String FDR_AlTERNATE_REFNNAME = "register_with_alt_device";
    public static final String FDR_HOST_REFNNAME = "fd_host_address";

    /**
     * The constructor sets a default helper; replacing it through the setter changes how
     * getValidAddress finds a node's connection and MAC.
     */
    BroadcastStrategyHelper broadcastStrategyHelper;

    /**
     * Package-private, so only code in this package and subclasses can create instances.
     */
    FDRBaseStrategy()
    {
        setBroadcastStrategyHelper(new BroadcastStrategyHelper());
    }

    public void setBroadcastStrategyHelper(BroadcastStrategyHelper helper)
    {
        broadcastStrategyHelper = helper;
    }

    @Override
    public void setup(CoreNode connectionNode) throws ConnectionException
    {
    }
    @Override
    public void register(BACnetIPConnectionBase connection) throws CJException
    {
    }

    @Override
    public void unregister(BACnetIPConnectionBase connection)
    {
    }

    @Override
    public Address getCurrentAddress()
    {
        return null;
    }

    @Override
    public String getCurrentHostName()
    {
        return null;
    }


    BBMDHelper buildBBMDHelper(BACnetIPConnectionBase connection)
    {
        // A new helper is built on every call, bound to the connection's current protocol.
        return new BBMDHelper(connection.getProtocol());
    }

    /**
     * The checks run in this order: node type, BBMD capability for hardware devices, same
     * connection by dbid, and the BBMD router flag when auto IP config is on. The first failing
     * check throws ConnectionException, so the MAC lookup runs only for a node that passes all of
     * them.
     */
    Address getValidAddress(CoreNode connectionNode, CoreNode node) throws ConnectionException, CoreNotFoundException
    {
        // node types 233 and 204 are the BACnet device node types
        if((node.getNodeType() != 233) && (node.getNodeType() != 204))
        {
            if (trace.general)
                trace.error("Selected controller " + node + " is not a BACnet Device. It is of type " + node.getNodeType());
            throw new ConnectionException("Selected Foreign Device is not a valid BACnet device.  Please select a different controller on the connections page to correct the problem. ");
        }

        // If the device is a HW device (not IP), verify the model has the BBMD capability
        if(node instanceof CoreBACnetHWDevice)
        {
            CoreHWDevice test = (CoreHWDevice) node;
            // The error message includes the model name from the device definition.
            if(!test.isCapableOfBBMD())
                throw new ConnectionException("The Selected Foreign Device model type does not claim to support 'bbmd'.  Selected model is " + test.getDeviceDefinition().getModelName());
        }

        // Verify the selected device is on this connection
        CoreNode deviceConnectionNode = broadcastStrategyHelper.getConnectionNode(node);
        // Comparing dbids rather than object identity lets two separate node objects for the same
        // record count as the same connection.
        if (connectionNode.getDbid() != deviceConnectionNode.getDbid())
        {
            if (trace.general)
                trace.error("Selected device " + node + " is on connection " + deviceConnectionNode + ". It must be on this connection " + connectionNode);
            throw new ConnectionException("Selected Foreign Device " + node + " is not on this connection.  Please select a different controller or change the connection for this controller. ");
        }

        // Verify that if the autoIPConfig is true that we have a BBMD
        if (node.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false))
        {
            // BBMD_ROUTER defaults to false, so an unset flag rejects the device.
            if (!node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false))
            {
                if (trace.general)
                    trace.error("The selected Foreign Device is not a selected BBMD.  Therefore, we can not use it for a Foreign Device.");
                throw new ConnectionException("Selected Foreign Device " + node + " is marked for us to control its BBMD table however it was not selected as a BBMD. Therefore, we can not use it as a Foreign Device.  Please select a different controller on the connection page or change the BBMD status in Site Builder.");
            }
        }

        try
        {
            // A CJException from the helper becomes a ConnectionException carrying its text. A
            // CoreNotFoundException from the lookups is passed on as declared.
            return broadcastStrategyHelper.getMacAddress(node);
        }
        catch (CJException e)
        {
            throw new ConnectionException("Cannot get IP Address for " + node + ". Error was " + e);
        }
    }
}
