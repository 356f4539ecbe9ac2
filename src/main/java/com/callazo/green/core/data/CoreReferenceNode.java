package com.callazo.green.core.data;

/**
 * A reference node (node type 3): places a node of another tree (e.g. a site or equipment) in a
 * tree, pointing at it through TARGET.
 */
public class CoreReferenceNode extends WeakNode
{
    /** Node type of reference nodes. */
    public static final short NODE_TYPE = 3;

    public CoreReferenceNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Makes a reference to target under parent.
     *
     * @param refName the reference name; made unique under the parent
     */
    public static CoreNode createReferenceNode(CoreNode parent, CoreNode target, String refName)
    {
        // A taken name is replaced by makeUniqueRefName, so the new node's name may differ from
        // refName.
        String name = parent.hasChild(refName) ? parent.makeUniqueRefName(refName) : refName;
        CoreNode reference = parent.createChild(NODE_TYPE, name);
        // TARGET is set only after the child is created, so createChild itself sees no target.
        reference.setCoreNodeAttribute(TARGET, target);
        return reference;
    }

    /**
     * @return the node referred to
     */
    public CoreNode getTarget() throws CoreNotFoundException
    {
        return getCoreNodeAttribute(TARGET);
    }
}
