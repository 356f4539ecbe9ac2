package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a tree traversal hierarchy that results in network objects
 * associated with equipments.  This list typically contains one equipment. It is used to determine that a
 * task operation ID is targeted at an equipment network object, either directly or through
 * the target of an equipment link.
 */
public class DownloadableEquipmentWalkerRule extends DownloadableNodeWalkerRule
{
   @Override
   public List<CoreNode> getActionable(CoreNode location)
   {
      CoreNode target;
      // Equipment that does not support downloads yields nothing; a link is followed only one
      // step, to its direct target.
      if (isEquipment(location) && isDownloadable(location))
        return Arrays.asList(location);
      else if (isEquipmentLink(location))
      {
         try
         {
            // An unresolvable target is skipped, giving an empty result instead of an exception.
            target = location.getCoreNodeAttribute(CoreNode.TARGET);
            if (isEquipment(target) && isDownloadable(target))
               return Arrays.asList(target);
         }
         catch (CoreNotFoundException e)
         {
            // Just ignore it
         }
      }

      return Collections.emptyList();
   }
}
