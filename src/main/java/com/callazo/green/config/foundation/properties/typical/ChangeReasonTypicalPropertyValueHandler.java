/*
 * Shows "YES" for nodes that require a change reason and an empty string for all others, so it
 * never returns null.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;

public class ChangeReasonTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new ChangeReasonTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        return targetNode.getRequiresChangeReason() ? "YES" : "";
    }
}
