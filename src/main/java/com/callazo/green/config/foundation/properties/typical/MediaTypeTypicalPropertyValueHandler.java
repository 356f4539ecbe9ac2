/*
 * Returns the node's MEDIA_TYPE attribute as stored, with no check of node type or value.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class MediaTypeTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new MediaTypeTypicalPropertyValueHandler();
    @Override
    public String getValue(CoreNode targetNode)
    {
        return targetNode.getAttribute(CoreNodeConstants.MEDIA_TYPE);
    }
}
