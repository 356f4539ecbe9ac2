/*
 * Describes one instance override entry: the path its value is read from, and how that value is
 * applied from an override node to a device.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.core.data.CoreNode;

import java.util.Collection;

public interface InstanceOverrideValue
{
    public String getPathToValue();

    public void setOverrideValue(CoreNode overrideNode, CoreNode device,
                                 Collection<CoreNode> nodesAlreadyModified, boolean forceOverride);

}
