/*
 * Pairs an addressing row with the core node it refers to, which may be null; hasCoreNode tests
 * for that case. Display name, path and toString all read from the addressing row, so that row
 * must not be null.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.core.data.CoreNode;

public class DeletedDeviceInfo<T extends SimpleDeviceAddressingNode>
{
    private final CoreNode coreNode;
    private final T addressingNode;

    public DeletedDeviceInfo(CoreNode coreNode, T addressingNode)
    {
        this.coreNode = coreNode;
        this.addressingNode = addressingNode;
    }

    public T getAddressingNode()
    {
        return addressingNode;
    }

    public CoreNode getCoreNode()
    {
        return coreNode;
    }

    public boolean hasCoreNode()
    {
        return coreNode != null;
    }

    public String getDisplayName()
    {
        return addressingNode.getDisplayName();
    }

    public String getFullPath()
    {
        return addressingNode.getFullPath();
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
