/*
 * Wraps a core node together with the context that converts it, so every wrapped node starts out
 * converted for reading. This includes children and attribute nodes reached through the wrapper.
 * Most methods delegate straight to the node; ensureWrite swaps in a write-converted node, which
 * the value setters rely on. Equality is by the node's database id. A package-level check guards
 * reads from status nodes that have no downloaded value.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

public class CoreNodeWrapper
{
    private Context context;
    /**
     * Protected so that subclasses can cast it to the concrete data type. It is replaced by
     * ensureWrite.
     */
    protected CoreNode node;


    public CoreNodeWrapper(Context context, CoreNode node)
    {
        this.context = context;
        this.node = context.ensureReadAndConvert(node);
    }

    public void ensureWrite()
    {
        // Reassigns the node, so this wrapper uses the converted node for all later calls as well.
        this.node = context.ensureWriteAndConvert(node);
    }

    public String getPath()
    {
        return node.getPath();
    }

    public boolean hasAttribute(NodeAttribute attr)
    {
        return node.hasAttribute(attr);
    }

    public CoreNodeWrapper getCoreNodeAttribute(NodeAttribute attr) throws CoreNotFoundException
    {
        // The attribute node is wrapped with the same context, so it is converted for reading too.
        return new CoreNodeWrapper(context, node.getCoreNodeAttribute(attr));
    }

    public CoreNodeWrapper getChild(String childName) throws CoreNotFoundException
    {
        return new CoreNodeWrapper(context, node.getChild(childName));
    }

    public String getDisplayName()
    {
        return node.getDisplayName();
    }

    public String getValueString()
    {
        return node.getValueString();
    }

    public CoreDataSession getSession()
    {
        return node.getSession();
    }

    public boolean makeFresh(int bitmask) throws CJException
    {
        return node.makeFresh(bitmask);
    }

    public boolean getIsReadOnly()
    {
        return node.getIsReadOnly();
    }

    public boolean hasEditPriv()
    {
        return node.hasEditPriv();
    }

    public CoreNode getUnderlyingNode()
    {
        return node;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two wrappers of the same class are equal when their nodes share a database id.
        return (node.getDbid() == ((CoreNodeWrapper) o).node.getDbid());
    }

    void assertStatusNodeHasValue() throws CJDataValueException
    {
        // only uploaded, read-only nodes that are not downloaded are checked
        if (node.getIsUploaded() && node.getIsReadOnly())
        {
            if (!node.getIsDownloaded())
            {
                // A value that is not yet known, or one in error, fails the read; a downloaded
                // node skips both tests.
                if (!node.isKnown())
                    throw new CJDataValueException(node + " not uploaded");
                if (node.isInError())
                    throw new CJDataValueException(node + " in error: " + node.getError().getMessage());
            }
        }
    }

}
