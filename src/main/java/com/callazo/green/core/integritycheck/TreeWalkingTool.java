package com.callazo.green.core.integritycheck;

import com.callazo.green.core.data.CoreNode;

/**
 * An integrity tool that looks at the nodes of some trees during one shared walk (see Manager).
 */
public interface TreeWalkingTool
{
    /**
     * @return the tree type bits of the trees to walk
     */
    public int getTrees();

    /**
     * Looks at one node, adding problems to the tool.
     *
     * @return true when the children of the node are to be walked too
     */
    public boolean examineNode(CoreNode node);
}
