/*
 * Wraps static StaticBindingUtility, ConnectionManager and ServiceUtility calls in instance
 * methods, which BroadcastStrategyFactory hands to the strategies it builds.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.ServiceUtility;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

class BroadcastStrategyHelper
{
    Address getMacAddress(CoreNode node) throws CJException
    {
        return StaticBindingUtility.getBACnetAddress(node);
    }

    CoreNode getConnectionNode(CoreNode node) throws CoreNotFoundException, ConnectionException
    {
        return ConnectionManager.getConnectionNode(node.findMyConnectionPoint());
    }

    int getStatus(Connection connection, CoreBACnetHWDevice device) throws CJException
    {
        // Records whether this call added a binding, so the finally block removes only that one
        // and leaves an existing binding in place. If an earlier step throws, added stays false
        // and nothing is removed.
        boolean added = false;

        try
        {
            ConnectionUtility.clearDeadList(connection.getClientService());
            added = StaticBindingUtility.addBindingIfNecessary(connection, device);
            TuningParameter tp = connection.getTuningParameter(TuningParameter.DOSYNC);
            return ServiceUtility.checkSystemStatus(connection.getClientService(), device.getDeviceId(), "", tp);
        } finally {
            if (added) StaticBindingUtility.removeBindingIfNecessary(device);
        }
    }
}
