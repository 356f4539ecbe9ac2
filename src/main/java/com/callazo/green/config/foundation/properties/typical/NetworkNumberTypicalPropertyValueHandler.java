/*
 * Shows a network's number as decimal text. The node must be a CoreNetwork, since it is cast
 * without a check and any other type throws ClassCastException.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;

public class NetworkNumberTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new NetworkNumberTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        int net = ((CoreNetwork)targetNode).getNetworkNumber();

        return String.valueOf(net);
    }
}
