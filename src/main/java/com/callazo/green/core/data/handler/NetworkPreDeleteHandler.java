/*
 * Before a network node is deleted, resets its network number to 0 unless its hardware device is
 * also marked for deletion. Nodes of other types, and networks whose device lookup throws, are
 * left alone.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;

public class NetworkPreDeleteHandler implements PreDeleteHandler
{
    public static final String NETWORK_PRE_DELETE_KEY = "network";
    public void preDelete(String handlerKey, CoreNode node, String arg)
    {
        if (node instanceof CoreNetwork)
        {
            CoreNetwork networkNode = (CoreNetwork) node;
            try
            {
                CoreHWDevice device = (CoreHWDevice) networkNode.findMyDevice();
                // Either delete mark on the device skips the reset.
                if (!device.getMarkedForDelete() && !device.getMarkedPreDelete())
                    networkNode.setNetworkNumber(0);
            }
            catch (CJException ex)
            {
                // NOTE: no network device found.
            }
        }

    }
}
