/*
 * Holds a geographic-tree node with its type, names, prefix-relative path and child list; it is
 * the base for equipment and added-device nodes.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import java.util.List;

public class GeoAddressingNode
{
    private final AddressingNodeType nodeType;

    private final String displayName;

    private final String referenceName;

    private final String fullPath;

    /**
     * Stored as passed; the factory subclasses pass an empty list, so equipment and added devices
     * are always leaves.
     */
    private final List<GeoAddressingNode> children;

    public GeoAddressingNode(AddressingNodeType nodeType, String displayName, String referenceName, String fullPath, List<GeoAddressingNode> children)
    {
        this.nodeType = nodeType;
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.fullPath = fullPath;
        this.children = children;
    }

    public AddressingNodeType getNodeType()
    {
        return nodeType;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public List<GeoAddressingNode> getChildren()
    {
        return children;
    }

    @Override
    public String toString()
    {
        // The display name alone is the string form, so nodes with equal names print the same.
        return displayName;
    }
}
