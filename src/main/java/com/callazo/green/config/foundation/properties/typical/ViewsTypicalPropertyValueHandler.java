/*
 * Shows the names of the graphic views tied to a node, as built by
 * GraphicsHelper.getGraphicsNames, with no further checks here.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.GraphicsHelper;

public class ViewsTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new ViewsTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        return GraphicsHelper.getGraphicsNames(targetNode);
    }
}
