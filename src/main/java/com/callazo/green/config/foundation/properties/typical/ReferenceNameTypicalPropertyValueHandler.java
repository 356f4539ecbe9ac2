/*
 * Shows the node's reference name exactly as the node reports it, for every node type.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;

public class ReferenceNameTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new ReferenceNameTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        return targetNode.getReferenceName();
    }
}
