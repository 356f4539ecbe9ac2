/*
 * Registers this node as a BACnet foreign device with exactly one BBMD, whose address is resolved
 * once in setup from the connection node's register_with_device path. register and unregister then
 * act only on that address, and getCurrentAddress returns it unchanged. There is no status check
 * or periodic re-registration, so a failed registration is logged and passed on to the caller.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

public class FDRSingleStrategy extends FDRBaseStrategy implements BroadcastStrategy
{
    private final static CJTrace trace = new CJTrace(FDRSingleStrategy.class);
    /**
     * Set only by setup; register, unregister and getCurrentAddress all read it.
     */
    protected Address myBBMDAddress;

    @Override
    public void setup(CoreNode connectionNode) throws ConnectionException
    {
        final String myPath;
        try
        {
            myPath = connectionNode.getChild("register_with_device").getValueString();
            // The stored value is a path, evaluated relative to the connection node to reach the
            // device node that getValidAddress turns into an address.
            CoreNode node = connectionNode.evalToNode(myPath);
            // A ConnectionException from getValidAddress is not caught here and reaches the caller
            // unchanged.
            myBBMDAddress = getValidAddress(connectionNode, node);
        }
        catch (CoreNotFoundException ex)
        {
            throw new ConnectionException("Can't locate foreign device setup information for this connection.  " +
                                          "Check that database contains all expected nodes. " + connectionNode);
        }
        catch (CoreExpressionException e)
        {
            throw new ConnectionException("Path of selected node is invalid.  You" +
                    " may need to select your foreign device again on the connection page.");
        }
    }

    /**
     * Once a connection is established or reestablished
     *
     * @param connection       connection that is being established
     */
    @Override
    public void register(BACnetIPConnectionBase connection) throws CJException
    {
        try
        {
            // The registration interval comes from the BACNET_REGISTERFD_INTERVAL tuning
            // parameter, and I-Am is broadcast only after registration succeeds.
            buildBBMDHelper(connection)
                    .registerAsForeignDevice(myBBMDAddress, connection.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
            BACnetConnection.sendIAmBroadcast(connection);
        }
        catch(CommException e)
        {
            final String warning = "Foreign device registration failed. Communication may fail for this address " +
            myBBMDAddress.toString(MediaType.BACNET_IP) + ".  Make sure this device is configured to be a BBMD and then try again.";
            if(trace.general)
                trace.error(warning, e);
            ErrorManager.logError(4903, warning + " " + e.getMessage());
            // The same exception is rethrown after logging with code 4903, so the caller still
            // sees the failure.
            throw e;
        }
    }

    @Override
    public void unregister(BACnetIPConnectionBase connection)
    {
        try
        {
            // A failure to delete is traced and swallowed, so unregister never throws a
            // CommException.
            buildBBMDHelper(connection).deleteForeignDevice(myBBMDAddress);
        }
        catch(CommException e)
        {
            if(trace.general)
                trace.error("Could not delete foreign device registration.", e);
        }
    }

    @Override
    public Address getCurrentAddress()
    {
        return myBBMDAddress;
    }

    @Override
    public boolean supportsForeignRegistration()
    {
        return true;
    }
}
