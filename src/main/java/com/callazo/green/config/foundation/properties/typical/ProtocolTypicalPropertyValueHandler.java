/*
 * Delegates to SourceTreeCoreHelper.getProtocolText for the node's protocol label and adds no
 * filtering of its own.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.sourcetree.SourceTreeCoreHelper;

public class ProtocolTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new ProtocolTypicalPropertyValueHandler();


    @Override
    public String getValue(CoreNode targetNode)
    {
        return SourceTreeCoreHelper.getProtocolText(targetNode);
    }
}
