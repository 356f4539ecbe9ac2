/*
 * Non-device tree node for an area or tree level, labelled with the given name and showing one of
 * two shared icons chosen by the constructor flag. It reports itself as not new and keeps the base
 * class's child handling, so device nodes can be added beneath it.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.config.ui.ConfigIconContainer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@SuppressWarnings("ClassEscapesDefinedScope")
public class AreaTreeNode extends BaseTreeNode
{
    private static final ImageIcon areaIcon = ConfigIconContainer.getNodeIcon(9, false);
    private static final ImageIcon treeIcon = ConfigIconContainer.getNodeIcon(5, false);

    private final String name;
    private final ImageIcon icon;

    public AreaTreeNode(boolean isArea, String name)
    {
        this.icon = isArea ? areaIcon : treeIcon;
        this.name = name;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public short getNodeType()
    {
        return 9;
    }

    @Override
    public String getText()
    {
        return name;
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
