/*
 * Selection model that lets only device nodes be selected. Every path passed to add or set
 * selection is filtered to those whose last component is an AddedDeviceTreeNode, so picking an
 * area and two devices selects just the two devices.
 */
package com.callazo.green.config.ui.addressing.common.added;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class DeviceTreeSelectionModel extends DefaultTreeSelectionModel
{
    @Override
    public void addSelectionPaths(TreePath[] paths)
    {
        TreePath[] filteredPaths = filterArray(paths);
        if(filteredPaths != null)
            super.addSelectionPaths(filteredPaths);
        else
            super.clearSelection();
    }

    @Override
    public void setSelectionPaths(TreePath[] paths)
    {
        // A null array clears the selection without reaching filterArray, which iterates its
        // argument.
        TreePath[] filteredPaths = (paths == null) ? null : filterArray(paths);
        if(filteredPaths != null)
            super.setSelectionPaths(filteredPaths);
        else
            clearSelection();
    }

    /**
     * Always returns an array, empty when no path ends at a device node.
     */
    protected TreePath[] filterArray(TreePath[] paths)
    {
        List<TreePath> filteredPaths = new ArrayList<>();

        for(final TreePath path : paths)
        {
            Object node = path.getLastPathComponent();
            if(node instanceof AddedDeviceTreeNode)
                filteredPaths.add(path);
        }

        return filteredPaths.toArray(TreePath[]::new);
    }
}
