/*
 * Filters a tree walk so that only type 219 nodes whose preserve_on_download child holds true are
 * processed. The walk goes down from a physical device to its equipment, and from an equipment
 * element to its type 219 children.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalkerFilter;

import java.util.List;

public final class MsvParametersOnlyFilter implements TreeWalkerFilter
{
      private static final CJTrace trace = new CJTrace(MsvParametersOnlyFilter.class);

      @Override
      public boolean shouldProcessNode(CoreNode node)
      {
            // A type 219 node with no preserve_on_download child, or whose child is not a boolean,
            // is skipped.
            if (node.getNodeType() == 219)
            {
                  if (node.hasChild("preserve_on_download"))
                  {
                        try
                        {
                              return node.getExpectedChild("preserve_on_download").asBoolean().getValue();
                        }
                        catch (CJDataValueException e)
                        {
                              // A non-boolean value is only logged, and control falls through to
                              // return false.
                              if(trace.on)
                                    trace.error("Preserve On Download Node should have a boolean value but does not.");
                        }
                  }
                  return false;
            }
            else
            {
                  return false;
            }
      }

      @Override
      public List /*CoreNode*/ getFilteredChildren(CoreNode node)
      {
            // Type 219 nodes, and any node outside the two categories, return null instead of a
            // child list.
            if (node.getNodeType() == 219)
            {
                  return null;
            }
            else if(node.isInCategory(4352)) // is a physical device
            {
                  return ((CoreHWDevice) node).getEquipment(false);
            }
            else if(node.isInCategory(8448)) // equipment element
            {
                 return node.getChildrenByType((short) 219);
            }
            else
            {
                 return null;
            }
      }
}
