/*
 * Returns the node's MAC_ADDRESS attribute as stored, with no check of node type or format.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class MACAddressTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new MACAddressTypicalPropertyValueHandler();
    @Override
    public String getValue(CoreNode targetNode)
    {
        return targetNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
    }
}
