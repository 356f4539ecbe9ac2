package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a tree traversal hierarchy that results in network objects
 * associated with devices.  This list typically contains one device. It is used to determine that a
 * task operation ID is targeted at a device network object.
 */
public class DownloadableDeviceWalkerRule extends DownloadableNodeWalkerRule
{
   @Override
   public List<CoreNode> getActionable(CoreNode location)
   {
      // Resolves a device or equipment node to its device, so the result holds at most one node.
      if (isDevice(location))
      {
         return Arrays.asList(location);
      }
      else if (isEquipment(location))
      {
         try
         {
            // Equipment with no device found yields an empty list instead of failing.
            return Arrays.asList(location.findMyDevice());
         }
         catch (CoreNotFoundException e)
         {
         }
      }
      return Collections.emptyList();
   }
}
