/*
 * Yields the downloadable BACnet driver for a node: the node itself when it is one, or else the
 * driver found from an equipment.
 */
package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Results in the downloadable BACnet driver of a location or of an equipment.
 */
public class DownloadableDriverWalkerRule extends DownloadableNodeWalkerRule
{
    @Override
    public List<CoreNode> getActionable(CoreNode location)
    {
        if (isBACnetDriver(location) && isDownloadable(location))
            return Arrays.asList(location);
        else if (isEquipment(location))
        {
            try
            {
                // If no driver is found, the caught CoreNotFoundException leads to the empty list.
                // A found driver that is not node type 253 or not downloadable also gives an empty
                // list.
                CoreNode driver = location.findMyDriver();
                if (isBACnetDriver(driver) && isDownloadable(driver))
                {
                    return Arrays.asList(driver);
                }
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        return Collections.emptyList();
    }
}
