/*
 * Chooses by node type: 39, 75, 5, 66, 67, 9 and 68 always pass, 31 passes only if
 * ScheduleGroupBase.canModifyGroup allows it, and 603 never passes.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleGroupBase;

public class ScheduleGroupsNodeFilter implements NodeFilter {

   @Override
   public boolean allowNode(CoreNode node) {
      if (node == null) return false;
      
      short type = node.getNodeType();
      if(type==39 || type==75) return true;
      if(type==31){
         return ScheduleGroupBase.canModifyGroup(node, null);
      }
      if(type == 5 || type == 66 || type == 67) return true;
      //never show this node type.
      if(type == 603) return false;
      // Any other type passes only when it is in category 2105344; type 603 is rejected before
      // this check.
      if((type == 9) || (type == 68) || node.isInCategory(2105344)) return true;
      return false;
   }


}
