/*
 * Returns the node's NOTATIONS attribute as stored, with no check of node type.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class NotationsTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new NotationsTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        return targetNode.getAttribute(CoreNodeConstants.NOTATIONS);
    }
}
