/*
 * Names a node's definition, read from its DEFINITION node attribute. It prefers the definition's
 * display name and falls back to its reference name when the display name is null or empty.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

public class DefinitionTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static TypicalPropertyValueHandler INSTANCE = new DefinitionTypicalPropertyValueHandler();

    @Override
    public String getValue(CoreNode targetNode)
    {
        CoreNode definition = null;

        try
        {
            definition = targetNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreNotFoundException | CoreDataSession.ZombieException e)
        {
            // A missing definition or a zombie session exception both yield null, the interface's
            // signal that the property does not apply.
            return null;
        }

        String displayName = definition.getDisplayName();

        if (displayName != null && !displayName.equals(""))
            return displayName;

        return definition.getReferenceName();
    }
}
