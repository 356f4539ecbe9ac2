/*
 * Collects downloadable drivers and equipment reached from a location. An equipment link yields
 * its target equipment, and a device yields itself plus whatever its children yield.
 */
package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadableDeviceAndEquipmentWalkerRule extends  DownloadableNodeWalkerRule
{
    @Override
    public List<CoreNode> getActionable(CoreNode location)
    {
        CoreNode target;

        if (isDriver(location) || isEquipment(location))
        {
            if (isDownloadable(location))
                return List.of(location);
        }
        else if (isEquipmentLink(location))
            try
            {
                // A link with no target throws CoreNotFoundException, which is caught, so the
                // method falls through to the empty list.
                target = location.getCoreNodeAttribute(CoreNode.TARGET);
                if (isEquipment(target) && isDownloadable(target))
                    return List.of(target);
            }
            catch (CoreNotFoundException e)
            {
                // Just ignore it
            }
        else if (isDevice(location))
        {
            // The device itself is added without a downloadable check. Its children come from the
            // inherited getChildren and are each passed back through getActionable.
            ArrayList<CoreNode> coreNodes = new ArrayList<>();
            coreNodes.add(location);
            for (CoreNode child : getChildren(location))
            {
                coreNodes.addAll(getActionable(child));
            }
            return coreNodes;
        }

        return Collections.emptyList();
    }
}
