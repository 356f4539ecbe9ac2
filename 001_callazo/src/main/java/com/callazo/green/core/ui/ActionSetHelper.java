package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Base of the action sets of a location: finds the file set node (the child named after the
 * action set type, e.g. "action-set") that lists the files of the set.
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
        return locationNode.getChild(actionSetType);
    }
}
