/*
 * Common base for the device-assignment tree nodes, adding label, icon, type and newness queries
 * to DefaultMutableTreeNode.
 */
package com.callazo.green.config.ui.addressing.common.added;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("ClassEscapesDefinedScope")
public abstract class BaseTreeNode extends DefaultMutableTreeNode
{
    abstract boolean isNew();
    abstract short getNodeType();
    abstract String getText();
    abstract Icon getIcon();

    public boolean hasError()
    {
        return false;
    }

    /**
     * Returns the node's position after add, which appends it as the last child.
     */
    public int addDevice(AddedDeviceTreeNode addedDeviceNode)
    {
        add(addedDeviceNode);
        addedDeviceNode.setParent(this);
        return getIndex(addedDeviceNode);
    }

    public int removeDevice(AddedDeviceTreeNode addedDeviceNode)
    {
        // The index is read before removal, since afterwards getIndex would return -1.
        int index = getIndex(addedDeviceNode);
        remove(addedDeviceNode);
        return index;
    }
}
