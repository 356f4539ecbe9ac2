package com.callazo.green.core.data;

/**
 * A link node (node types 2 and 71): it stands for another node, its TARGET, e.g. the attachment
 * of equipment to a device or an alias.
 */
public class CoreLinkNode extends WeakNode
{
    public CoreLinkNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * @return the node linked to
     */
    public CoreNode getTarget() throws CoreNotFoundException
    {
        return getCoreNodeAttribute(TARGET);
    }

    public void setTarget(CoreNode target)
    {
        setCoreNodeAttribute(TARGET, target);
    }

    /** The node linked to hears of the deletion: an equipment is detached from the device the link is below. */
    @Override
    protected void deleteNode() throws CoreDatabaseException
    {
        // The target must be a BaseNode, since the notification is a BaseNode method.
        try
        {
            ((BaseNode) getTarget()).linkToThisDeleted(this);
        }
        catch (CoreNotFoundException e)
        {
            // the node linked to is gone
        }
    }
}
