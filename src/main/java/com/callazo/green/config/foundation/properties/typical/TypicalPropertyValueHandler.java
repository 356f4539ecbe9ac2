package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;

/**
 * One handler per typical property, each exposed as a shared INSTANCE.
 */
public interface TypicalPropertyValueHandler
{
    // getValue will return null if the target node is not relevant to this type of property
    public String getValue(CoreNode targetNode);
}
