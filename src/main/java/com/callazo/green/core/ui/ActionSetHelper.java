package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Base of the action sets of a location: finds the file set node (type 46) that lists the files of
 * the set. The location's attribute named after the action set type (e.g. "action-set",
 * "logic-popup-set") holds the path of that node, for a location its child "~actions"; a "custom"
 * type carries the path itself after the word "custom" (e.g. "custom/defs/ui/filesets/debug").
 */
public class ActionSetHelper
{
    /**
     * The file set node of the location.
     *
     * @throws CoreNotFoundException if the location has no file set of that type
     */
    public static CoreNode getFileSetNode(CoreNode locationNode, String actionSetType) throws CoreNotFoundException
    {
        // Any type that starts with "custom" is taken as a path, whatever follows.
        if (actionSetType.startsWith("custom"))
        {
            // "custom/defs/ui/filesets/debug" gives "/defs/ui/filesets/debug", which is evaluated
            // from the location node.
            String path = actionSetType.substring("custom".length());
            try
            {
                return locationNode.evalToNode(path);
            }
            catch (CoreExpressionException e)
            {
                // Expression errors become CoreNotFoundException, so callers handle only one
                // exception type.
                throw new CoreNotFoundException("\"" + path + "\" is an invalid path - referenced from " + locationNode, e);
            }
        }
        // The type must be an attribute name that NodeAttribute knows; an unknown name gives null.
        NodeAttribute attribute = NodeAttribute.lookup(actionSetType);
        if (attribute == null)
            throw new CoreNotFoundException("No attribute \"" + actionSetType + "\" names a file set of " + locationNode);
        return locationNode.getCoreNodeAttribute(attribute);
    }
}
